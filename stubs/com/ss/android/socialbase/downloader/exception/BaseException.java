package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's download error: an error code and a message.
 */
public class BaseException extends Exception {
    public int errorCode;
    public String errorMessage;

    public BaseException() {
    }

    public BaseException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public BaseException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        // The message is the cause's toString, or "null" for a null cause.
        this.errorMessage = String.valueOf(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "BaseException{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
    }
}
