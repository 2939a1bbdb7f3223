package app.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

/**
 * errCode is a String here, unlike the int status that ShareTask passes to IShareStatus.
 */
public interface ShareCallback {
    /**
     * 分享结果状态回调
     *
     * @param type    分享类型
     * @param errCode 错误码
     * @param msg     消息
     */
    void onShareResult(ShareEnum type, String errCode, String msg);
}
