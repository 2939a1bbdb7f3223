package com.torbedor.iReader.thirdplatform.push;

import org.json.JSONObject;

/**
 * One push message as the push channel delivers it: id, texts, action and its data, and the style
 * that the notification takes.
 */
public class PushItem {
    public String mPushID;
    public String mPushTitle;
    public String mPushContent;
    public String mPushIconURL;
    public String mPushAction;
    public String mPushInvaidTime;
    public int mPushNet;
    public String mPushData;
    public boolean mShowBadge;
    public String mPushCustomData;
    public String mPushExtralStr;
    public String mStyleType;
    public JSONObject mStyle;

    public void setStyle(String type, JSONObject style) {
        mStyleType = type;
        mStyle = style;
    }

    @Override
    public String toString() {
        return "PushItem{id=" + mPushID + ", title=" + mPushTitle + ", action=" + mPushAction
                + ", data=" + mPushData + "}";
    }
}
