/*
 * Holds the parsed gift popup data and the shared-preference key prefixes that are combined with a
 * user name.
 */
package gift;

/**
 * 网络请求回来的数据模型
 */
public class GiftInfo {

	public static final String REQUEST_TIME_KEY = "gift_request_time";
	public static final String CLOSE_KEY_PREFIX = "gift_close_";

	/**
	 * 弹窗-图片链接
	 */
	public String imgUrl;

	/**
	 * 弹窗-按钮跳转链接
	 */
	public String goUrl;

	/**
	 * 是否需要登录
	 */
	public boolean isLogin;

	/**
	 * 间隔多长时间后再去请求数据
	 */
	public long time;

	/**
	 * 图片保存路径
	 */
	public String imagePath;

	/**
	 * 弹窗-总开关
	 */
	public boolean isPop;

	/**
	 * Appends "&pk=get_gift" to goUrl as it is; a null goUrl yields "null&pk=get_gift".
	 */
	public String getGiftUrl() {
		return goUrl + "&pk=get_gift";
	}
}
