package com.torbedor.iReader.account;

/**
 * Told when the signed-in user changes; the user names are "" for nobody.
 */
public interface IAccountChangeCallback {
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
