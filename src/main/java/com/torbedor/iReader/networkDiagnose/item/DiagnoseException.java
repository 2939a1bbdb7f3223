/*
 * An exception for a failed diagnosis step that carries the elapsed milliseconds. The shorter
 * constructors pass a null cause, and a time of 0 when none is given, to the full constructor.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * A failed diagnosis step and how long it took (ms).
 */
public class DiagnoseException extends Exception {
    public final long time;

    public DiagnoseException(String message) {
        this(message, null, 0);
    }

    public DiagnoseException(String message, long time) {
        this(message, null, time);
    }

    public DiagnoseException(String message, Throwable cause, long time) {
        super(message, cause);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
