/*
 * Builds one message from a JSON object. It reads every key with the opt getters, so a missing key
 * yields an empty string, 0 or false instead of an exception. The sender details are filled only
 * when an "ext" object is present.
 */
package com.torbedor.iReader.message.data;

import org.json.JSONObject;

/**
 * A message of the message centre, as the message server lists it.
 */
public class MsgItemData {
    public String id;
    public String title;
    public String content;
    public String publishTime;
    public String url;
    public int isRead;
    public Ext ext;

    /**
     * The result is never null; a JSON object without any of these keys still gives an item with
     * empty strings and isRead 0.
     */
    public static MsgItemData parse(JSONObject json) {
        MsgItemData item = new MsgItemData();
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.content = json.optString("content");
        item.publishTime = json.optString("publishTime");
        item.url = json.optString("url");
        item.isRead = json.optInt("isRead");
        // ext stays null when "ext" is absent or is not an object, so callers of getExt must check
        // for null.
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) {
            item.ext = new Ext();
            item.ext.avatar = ext.optString("avatar");
            item.ext.nick = ext.optString("nick");
            item.ext.source = ext.optString("source");
            item.ext.isAuthor = ext.optBoolean("isAuthor");
        }
        return item;
    }

    public Ext getExt() {
        return ext;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public int getIsRead() {
        return isRead;
    }

    /** Who sent it: the sender's avatar and nick, the source, and whether an author pushed it. */
    public static class Ext {
        public String avatar;
        public String nick;
        public String source;
        public boolean isAuthor;
    }
}
