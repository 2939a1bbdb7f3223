package com.torbedor.iReader.account;

/**
 * The carrier one-tap login's answer: its code and, on success, the token.
 */
public class QuickLoginBean {
    public String code;
    public String token;

    public QuickLoginBean(String code, String token) {
        this.code = code;
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
