package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.tools.FILE;

import java.util.HashMap;
import java.util.Map;

/**
 * One message to share: its texts, link and image, the page position it came from and the
 * attributes that the server's share report carries back.
 */
public class MessageReq {
    public ShareEnum mEnum = ShareEnum.NONE;
    public String mTitle;
    public String mContent;
    public String mSummary;
    public String mPos;
    public int mMsgType;
    public String mLinkURL;
    public String mImageURL;
    public String mAttract;

    public MessageReq(String title, String content, String summary, String pos, int msgType, String linkURL, String imageURL) {
        mTitle = title;
        mContent = content;
        mSummary = summary;
        mPos = pos;
        mMsgType = msgType;
        mLinkURL = linkURL;
        mImageURL = imageURL;
    }

    /** Sets the attributes (JSON text) reported with the share. */
    public void add(String attract) {
        mAttract = attract;
    }

    public boolean isLocal() {
        return FILE.isExist(mImageURL);
    }

    public boolean isNet() {
        return mImageURL != null && (mImageURL.startsWith("http://") || mImageURL.startsWith("https://"));
    }

    /** The share report's fields for the user and the platform's id of the user. */
    public Map<String, String> getAttractMap(String userName, String openId) {
        Map<String, String> map = new HashMap<>();
        map.put("usr", userName);
        map.put("openId", openId);
        map.put("platform", mEnum.name());
        map.put("type", String.valueOf(mMsgType));
        map.put("pos", mPos == null ? "" : mPos);
        map.put("attr", mAttract == null ? "" : mAttract);
        return map;
    }
}
