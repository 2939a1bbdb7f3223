package com.torbedor.iReader.Platform.Share;

/**
 * Told how a share ended: 0 done, 8 cancelled, other values failed.
 */
public interface IShareStatus {
    void onShareStatus(MessageReq req, int status, String msg);
}
