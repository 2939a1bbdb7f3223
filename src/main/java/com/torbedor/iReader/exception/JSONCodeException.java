package com.torbedor.iReader.exception;

/**
 * The server answered with a code other than 0; mCode is that code, the message the server's.
 */
public class JSONCodeException extends Exception {
    public final int mCode;

    public JSONCodeException(int code, String message) {
        super(message);
        mCode = code;
    }
}
