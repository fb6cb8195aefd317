/*
 * Checked exception that carries only a message, for trace set reads and writes that fail.
 */
package com.dalrorix.signalanalysis;

/**
 * Thrown when a trace set can't be read or written as asked.
 */
public class SignalException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public SignalException(String message) {
        super(message);
    }
}
