package com.torbedor.iReader.Platform.Share;

/**
 * A share's listener that knows the book it shares; each status goes on to onShareDone.
 */
public class ShareStatus implements IShareStatus {
    public String bookName;
    public int bookId;
    public String shareExtra;

    @Override
    public void onShareStatus(MessageReq req, int status, String msg) {
        onShareDone(req, status, msg);
    }

    public void onShareDone(MessageReq req, int status, String msg) {
    }
}
