// JediTerm 库的替身（stand-in）：以一个本地进程的输入输出为通道的 TtyConnector。
package com.jediterm.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class ProcessTtyConnector implements TtyConnector {
  protected final Process myProcess;
  private final Charset myCharset;
  private final InputStreamReader myReader;
  private final OutputStream myOutputStream;

  public ProcessTtyConnector(Process process, Charset charset) {
    myProcess = process;
    myCharset = charset;
    myReader = new InputStreamReader(process.getInputStream(), charset);
    myOutputStream = process.getOutputStream();
  }

  public Process getProcess() {
    return myProcess;
  }

  @Override
  public int read(char[] buf, int offset, int length) throws IOException {
    return myReader.read(buf, offset, length);
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    myOutputStream.write(bytes);
    myOutputStream.flush();
  }

  @Override
  public void write(String string) throws IOException {
    write(string.getBytes(myCharset));
  }

  @Override
  public int waitFor() throws InterruptedException {
    return myProcess.waitFor();
  }

  @Override
  public void close() {
    // 像挂断终端一样关闭进程的输入输出（伪终端里的 shell 因此退出），再结束进程
    try {
      myOutputStream.close();
      myProcess.getInputStream().close();
    } catch (IOException ignored) {
    }
    myProcess.destroy();
  }
}
