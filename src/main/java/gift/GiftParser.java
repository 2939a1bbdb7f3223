/*
 * Decides whether the gift popup may show and builds GiftInfo from response JSON. A gift shows
 * only if the user has not closed it and its image file exists at imagePath, the same path the
 * downloader writes to.
 */
package gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

/**
 * 判断弹窗是否可以展示
 */
public class GiftParser {

	/**
	 * 判断是否需要弹窗
	 */
	public static boolean shouldShowGift(GiftInfo giftInfo, String userName) {
		if (giftInfo == null) {
			return false;
		}

		if (isGiftClosed(userName)) {
			return false;
		}

		// 检查图片是否已经下载成功
		return FILE.isExist(giftInfo.imagePath);
	}

	/**
	 * 检查用的是否点击的关闭按钮
	 */
	public static boolean isGiftClosed(String userName) {
		// An empty userName falls back to the current account name, so the key matches the one
		// GiftDialog writes.
		if (TextUtils.isEmpty(userName)) {
			userName = Account.getInstance().getUserName();
		}
		// The default is false, so a user with no stored flag counts as not having closed the
		// gift.
		return SPHelper.getInstance().getBoolean(GiftInfo.CLOSE_KEY_PREFIX + userName, false);
	}

	public static GiftInfo parseGift(JSONObject jsonObject) {
		GiftInfo gift = new GiftInfo();
		gift.goUrl = jsonObject.optString("goUrl", "");
		gift.isPop = jsonObject.optBoolean("isPop", false);
		gift.isLogin = jsonObject.optBoolean("isLogin", false);
		gift.time = jsonObject.optLong("time", 0);
		gift.imgUrl = jsonObject.optString("imgUrl", "");
		// The path is the image directory plus the MD5 of imgUrl, so the same URL always maps to
		// the same file. An empty imgUrl still produces a path.
		gift.imagePath = PATH.getImageSaveDir() + MD5.md5(String.valueOf(gift.imgUrl));
		return gift;
	}
}
