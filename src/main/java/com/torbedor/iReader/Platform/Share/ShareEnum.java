package com.torbedor.iReader.Platform.Share;

/**
 * Where a share goes; NONE lets the user pick.
 */
public enum ShareEnum {
    NONE, WEIBO, WEIXIN, WEIXIN_FRIEND, QQ, QQ_ZONE, OTHER
}
