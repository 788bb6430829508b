/*
 * Posts a command description and an API key to a URL as a JSON object with the fields msg and
 * token, then maps the reply body onto ApiResponse. No exception leaves sendRequest: transport
 * failures, bodies that do not parse and HTTP statuses of 400 or more without a server error
 * message all come back as an ApiResponse with only error set. The connection is disconnected in
 * finally on every path.
 */
package com.jediterm.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能命令服务的客户端：以 JSON 发送命令描述和 API Key，读回生成的命令
 */
public class ApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);
    private static final Gson GSON = new Gson();

    private ApiClient() {
    }

    /**
     * 发送请求
     * @param url 服务地址
     * @param command 命令描述
     * @param apiKey API Key
     * @return 服务的应答，失败时 error 为错误信息
     */
    public static ApiResponse sendRequest(String url, String command, String apiKey) {
        HttpURLConnection connection = null;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("msg", command);
            body.addProperty("token", apiKey);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            // From status 400 up, getInputStream throws, so the error stream is read instead; it
            // can be null when the server sent no body, which then gives empty text.
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
            ApiResponse response = null;
            try {
                response = GSON.fromJson(text, ApiResponse.class);
            } catch (Exception e) {
                LOG.warn("Invalid response from {}: {}", url, text);
            }
            // A 500 whose JSON body carries an error keeps that message; a 502 with an HTML page
            // fails to parse, leaves response null and becomes "HTTP 502".
            if (code >= 400 && (response == null || !response.hasError())) {
                return ApiResponse.error("HTTP " + code);
            }
            return response != null ? response : ApiResponse.error("无效的应答");
        } catch (Exception e) {
            LOG.warn("Request to {} failed: {}", url, e.getMessage());
            // getMessage can be null, so toString supplies at least the exception class name.
            return ApiResponse.error(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
