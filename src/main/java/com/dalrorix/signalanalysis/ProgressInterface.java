package com.dalrorix.signalanalysis;

/**
 * Receives the progress of a long task, such as an export.
 */
public interface ProgressInterface {

    /**
     * @param percent how much of the task is done, from 0 to 100
     */
    void setProgress(int percent);
}
