// 智能命令服务（AiCommandHandler.API_URL）的替身（stand-in）：真正的服务在这里连不到。
// 接收 ApiClient 发来的 JSON（msg、token），没有 token 时回答错误；否则按请求的文字拼出一条命令，
// 要求删除东西时标为危险命令。只监听 127.0.0.1。
// 启动：mvn -q compile exec:java -Dexec.mainClass=com.jediterm.ai.stub.SmartCommandService -Dexec.args=8765
// 然后在 ~/.yyssh/.jediterm_settings.json 中设 "urlApi": "http://127.0.0.1:8765/yyssh/api/msg"
package com.jediterm.ai.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartCommandService {
  /** 请求文字中的词和对应的命令 */
  private static final String[][] COMMANDS = {
      {"端口", "ss -tlnp"}, {"磁盘", "df -h"}, {"内存", "free -h"}, {"进程", "ps aux"}
  };
  private static final Pattern DELETE = Pattern.compile("(删除|删掉|delete|remove)\\s*([^\\s，。]*)");

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", SmartCommandService::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    JsonObject answer = new JsonObject();
    int status = 200;
    try {
      JsonObject request = JsonParser.parseString(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      String token = request.has("token") ? request.get("token").getAsString() : "";
      String msg = request.has("msg") ? request.get("msg").getAsString() : "";
      System.out.println("request: " + msg);
      if (token.trim().isEmpty()) {
        status = 401;
        answer.addProperty("error", "缺少 API Key");
      } else {
        Matcher delete = DELETE.matcher(msg);
        boolean dangerous = delete.find();
        answer.addProperty("command", dangerous
            ? "rm -rf " + (delete.group(2).isEmpty() ? "./*" : delete.group(2)) : commandFor(msg));
        answer.addProperty("is_dangerous", dangerous);
      }
    } catch (RuntimeException e) {
      status = 400;
      answer.addProperty("error", "无效的请求");
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String commandFor(String msg) {
    for (String[] command : COMMANDS) {
      if (msg.contains(command[0])) {
        return command[1];
      }
    }
    return "echo '" + msg.replace("'", "'\\''") + "'";
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("智能命令服务替身: http://127.0.0.1:" + server.getAddress().getPort() + "/yyssh/api/msg");
  }
}
