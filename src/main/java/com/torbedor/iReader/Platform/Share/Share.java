package com.torbedor.iReader.Platform.Share;

/**
 * The app's sharing: the share in progress (mBase), if any.
 */
public class Share {
    public static final Share instance = new Share();
    public Object mBase;

    public static Share getInstance() {
        return instance;
    }

    public Object getmBase() {
        return mBase;
    }
}
