package com.norririo.efs.wordsend4android;

/**
 * Receives what a download brought back and the type it was started with.
 */
public interface TaskCompleted {
    void onTaskCompleted(String values, String type);
}
