/*
 * Builds an exception message from an optional message, the XML parser's position description and
 * an optional cause, and records the parser's line and column. When a cause is set,
 * printStackTrace prints this message and then the cause's own trace while holding the lock on
 * System.err.
 */
package com.ss.android.socialbase.appdownloader.exception;

import org.xmlpull.v1.XmlPullParser;

public class PositionException extends Exception {
    public Throwable cause;
    public int column;
    public int line;

    public PositionException(String message, XmlPullParser position, Throwable cause) {
        super((message == null ? "" : message + " ") + (position == null ? "" : "(position:" + position.getPositionDescription() + ") ") + (cause != null ? "caused by: " + cause : ""));
        // -1 marks line and column as unknown when no parser position is given.
        this.line = -1;
        this.column = -1;
        if (position != null) {
            this.line = position.getLineNumber();
            this.column = position.getColumnNumber();
        }
        this.cause = cause;
    }

    @Override
    public void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }
        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            this.cause.printStackTrace();
        }
    }
}
