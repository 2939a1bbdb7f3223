/*
 * Static helpers that build compliance and dialog events and pass them to DownloadEventReporter.
 * Methods that take an ad id resolve EventParams through EventParamsFactory on each call. Errors
 * are all reported under "lp_compliance_error" with the code placed in the extra object. Dialog
 * clicks share the single event name "lp_app_dialog_click", and the specific tag goes into
 * params.eventConfig.
 */
package app.compliance;

import app.download.handler.DownloadEventReporter;

import app.download.ui.EventParams;
import app.download.ui.EventParamsFactory;

import org.json.JSONObject;

/** 合规相关事件上报 */
public class ComplianceLogger {

    /**
     * 发送合规错误事件
     *
     * @param errorCode 错误码
     * @param adId      广告ID
     */
    public static void sendErrorEvent(int errorCode, long adId) {

        JSONObject extra = new JSONObject();
        try {
            // The catch only prints the stack trace, so the error is still reported, with an empty
            // extra if the put fails.
            extra.putOpt("error_code", errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().reportEventWithExtra("lp_compliance_error", extra,
                EventParamsFactory.getInstance().getEventParams(adId));
    }

    /**
     * 发送合规错误事件
     *
     * @param errorCode   错误码
     * @param eventParams 事件参数
     */
    public static void sendErrorEventForParams(int errorCode,
                                      EventParams eventParams) {

        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("error_code", errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().reportEventWithExtra("lp_compliance_error", extra,
                eventParams);
    }

    /**
     * When the resolved params are invalid, nothing is reported; otherwise the tag is passed to
     * eventConfig.a before the shared click event is sent.
     */
    public static void sendClickEvent(String tag,long adId){
        EventParams params = EventParamsFactory.getInstance().getEventParams(adId);
        boolean skipEvent =
                params.isInvalid ();
        if (!skipEvent) {
            params.eventConfig.a(tag);
            DownloadEventReporter.getInstance().reportEvent(
                    "lp_app_dialog_click", params);
        }
    }

    /**
     * 发送事件
     *
     * @param tag         事件标签
     * @param eventParams 事件参数
     */
    public static void sendEvent(String tag,
                                 EventParams eventParams) {
        DownloadEventReporter.getInstance().reportEvent(tag,
                eventParams);
    }

    /**
     * 发送事件
     *
     * @param tag 事件标签
     * @param adId 广告ID
     */
    public static void sendEventForAd(String tag,
                                      long adId) {
        // Passes a null extra, so the event carries only the params resolved from adId.
        sendEventWithExtras(tag,null,adId);
    }

    /**
     * 发送事件
     *
     * @param tag 事件标签
     * @param extra 扩展参数
     * @param adId 广告ID
     */
    public static void sendEventWithExtras(String tag,JSONObject extra,
                                      long adId) {
        DownloadEventReporter.getInstance().reportEventWithExtra (tag,extra,EventParamsFactory.getInstance().getEventParams (adId));
    }
}
