package com.torbedor.nocket.core;

/**
 * Unchecked error of the socket push (nocket): HTTP id/route calls, socket reads and writes, and
 * the handshake all throw it, and the connection keeper catches it to schedule a reconnect.
 */
public class NocketException extends RuntimeException {

    public NocketException(String message) {
        super(message);
    }

    public NocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
