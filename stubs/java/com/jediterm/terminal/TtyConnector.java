// JediTerm 库的替身（stand-in）：终端与进程（或连接）之间的字符通道。
package com.jediterm.terminal;

import java.io.IOException;

public interface TtyConnector {
  /** 读入字符，流结束时返回 -1 */
  int read(char[] buf, int offset, int length) throws IOException;

  void write(byte[] bytes) throws IOException;

  void write(String string) throws IOException;

  /** 等待连接结束，返回退出码 */
  int waitFor() throws InterruptedException;

  void close();

  String getName();

  /** 终端尺寸变化时调用 */
  default void resize(int columns, int rows) {
  }
}
