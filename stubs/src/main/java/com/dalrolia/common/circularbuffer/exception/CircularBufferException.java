/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer.exception;

public class CircularBufferException extends Exception {

    private static final long serialVersionUID = 1L;

    public CircularBufferException(String message, Throwable cause) {
        super(message, cause);
    }
}
