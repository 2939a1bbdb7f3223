/*
 * Callback set for ad lifecycle events: data loaded, failure with code and message, shown,
 * clicked, closed with a code.
 */
package ad;

public interface AdListener {

    /**
     * 广告数据已经加载完毕
     */
    void onAdLoaded();

    /**
     * 广告展示失败
     */
    void onAdFailed(int ret, String message);

    /**
     * 广告展示
     */
    void onAdShown();

    /**
     * 广告被点击
     */
    void onAdClicked();

    /**
     * 广告流程完成
     */
    void onAdClosed(int code);
}
