package com.torbedor.iReader.account;

/**
 * What the login page is opened for.
 */
public enum LauncherForType {
    LOGIN
}
