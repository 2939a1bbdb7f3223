package com.torbedor.iReader.service;

/**
 * One notice to show as a system notification: its title and message, the action that a tap
 * takes (1 to 7, see NoticeManager) with its link, the slot it shows in (mID) and, for app
 * notices, the app's details as JSON (mOther).
 */
public class NotificationItem {
    public String mTitle;
    public String mMsg;
    public int mAction;
    public String mActionURL;
    public int mID;
    public String mOther;

    public NotificationItem(String title, String msg, int action, String actionURL) {
        mTitle = title;
        mMsg = msg;
        mAction = action;
        mActionURL = actionURL;
    }
}
