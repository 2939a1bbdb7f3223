package com.torbedor.iReader.account;

/**
 * What an outside app's authorisation gives it: the auth code and the user, or an error code.
 */
public class AuthToken {
    public int errorCode;
    public String authCode;
    public String userName;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
