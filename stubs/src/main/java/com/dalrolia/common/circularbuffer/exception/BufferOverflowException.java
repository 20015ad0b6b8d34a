/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer.exception;

/** No room in the buffer for the message. */
public class BufferOverflowException extends CircularBufferException {

    private static final long serialVersionUID = 1L;

    public BufferOverflowException(String message) {
        super(message, null);
    }
}
