/*
 * Declares a way to add current-directory context to user input.
 */
package com.jediterm.ai;

public interface FileContextEnricher {
    void setCurrentDirectory(String path);
    String enrich(String userInput);
}
