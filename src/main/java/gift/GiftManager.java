/*
 * Fetches gift data over HTTP and turns it into an image download. The fetchGift listener passes a
 * non-null payload to parseResponse. parseResponse parses the JSON, resets the user's closed flag
 * when isPop is true, and hands the GiftInfo to loadGiftImage. That method posts a GiftImageTask,
 * whose listener finally calls IdeaRequest.onBitmapLoaded. Any break in this chain ends silently,
 * without a callback.
 */
package gift;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import common.StringUtil;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONObject;

/**
 * 联网请求弹窗数据
 */
public class GiftManager {

	/**
	 * 网络响应回来的时候,加载图片并回调给上层
	 */
	public static void handleResponse(Object responseStrObj, final IdeaRequest ideaRequest) {
		parseResponse(responseStrObj, ideaRequest);
	}

	public static void loadGiftImage(final GiftInfo giftInfo, final IdeaRequest ideaRequest) {
		// A null gift or an empty imgUrl returns without calling ideaRequest, so the caller gets
		// no result.
		if (giftInfo == null) {
			return;
		}

		if (StringUtil.isEmpty(giftInfo.imgUrl)) {
			return;
		}

		// The download starts later, when the posted task runs on the current handler, not inline.
		APP.getCurrHandler().post(new GiftImageTask(giftInfo, ideaRequest));
	}

	public static void fetchGift(final IdeaRequest ideaRequest) {
		HttpChannel httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpEvent event, int type, Object obj) {
				// Only event type 5 with a non-null obj is handled; every other event type is
				// ignored.
				switch (type) {
					case 5:
						if (obj == null) {
							return;
						}
						handleResponse(obj, ideaRequest);
						break;
				}
			}
		});
		httpChannel.requestUrl(URL.appendURLParam(URL.URL_USER_GIFT));
	}

	public static void parseResponse(Object o, IdeaRequest ideaRequest) {
		try {
			// The payload is cast to String. A non-String payload, bad JSON or a missing "code"
			// field throws here and is logged by the catch below.
			JSONObject result = new JSONObject((String)o);
			String code = result.getString("code");
			// Any code other than "0" drops the response with no callback.
			if ("0".equals(code)) {
				GiftInfo gift = GiftParser.parseGift(result);
				// When isPop is false, an existing closed flag is left as it is, but the image is
				// still loaded.
				if (gift.isPop) {
					/*
					 * 服务器开关打开就将关闭标识置为false
					 */
					final String userName = Account.getInstance().getUserName();
					SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + userName, false);
				}
				loadGiftImage(gift, ideaRequest);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

}
