package com.torbedor.iReader.account;

/**
 * What opened the login page.
 */
public enum LauncherByType {
    Unknow, Cloud, SwitchUser, ORDER, OpenAuthor
}
