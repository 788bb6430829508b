// JediTerm 库的替身（stand-in）：一段链接文本被点击时的动作。
package com.jediterm.terminal.model.hyperlinks;

public class LinkInfo {
  private final Runnable navigateCallback;

  public LinkInfo(Runnable navigateCallback) {
    this.navigateCallback = navigateCallback;
  }

  public void navigate() {
    navigateCallback.run();
  }
}
