/*
 * Submits one task to the given executor that blocks in waitFor until the connector's process
 * ends, logs the exit code and passes it to the callback on that executor thread, not on the Swing
 * thread. An interrupt restores the thread's interrupt flag and skips the callback.
 */
package com.jediterm.app;

import com.jediterm.terminal.TtyConnector;

import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 等待 TtyConnector 结束，并把退出码交给回调
 */
public class TtyConnectorWaitFor {
  private static final Logger LOG = LoggerFactory.getLogger(TtyConnectorWaitFor.class);

  public TtyConnectorWaitFor(TtyConnector ttyConnector, ExecutorService executor, IntConsumer terminationCallback) {
    executor.submit(() -> {
      try {
        int exitCode = ttyConnector.waitFor();
        LOG.info("TtyConnector {} terminated with exit code {}", ttyConnector.getName(), exitCode);
        terminationCallback.accept(exitCode);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
  }
}
