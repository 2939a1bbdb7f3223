/*
 * Carries share parameters and maps the platform name to a ShareEnum.
 */
package app.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

public class ShareTypeParser {
    public String platform;
    public int msgType;
    public String pos;
    public String attract;

    /**
     * Exact, case-sensitive matching, so "sina" gives WEIBO while unknown names or "Sina" give
     * NONE; platform must be non-null since equals is called on it.
     */
    public ShareEnum toShareEnum() {
        ShareEnum shareEnum = ShareEnum.NONE;

        if (platform.equals("sina")) {
            shareEnum = ShareEnum.WEIBO;
        } else if (platform.equals("weixin")) {
            shareEnum = ShareEnum.WEIXIN;
        } else if (platform.equals("weixin_friend")) {
            shareEnum = ShareEnum.WEIXIN_FRIEND;
        } else if (platform.equals("qq")) {
            shareEnum = ShareEnum.QQ;
        } else if (platform.equals("qq_zone")) {
            shareEnum = ShareEnum.QQ_ZONE;
        } else if (platform.equals("other")) {
            shareEnum = ShareEnum.OTHER;
        }

        return shareEnum;
    }

}
