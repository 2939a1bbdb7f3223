/*
 * Receives the outcomes of push operations as JSON objects. These cover registration, switching,
 * tags, aliases, accounts, permissions and push time, plus message arrival, display, click and
 * dismissal events. Callbacks for list- or value-based operations also get the original arguments,
 * so a result can be matched to its request.
 */
package push;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import callback.PushCallback;

public interface ReportCallback {
    void getTags(JSONObject result);

    @Deprecated
    void reportAccountAddResult(List<String> accounts, JSONObject result);

    void reportAccountDeleteResult(List<String> accounts, JSONObject result);

    @Deprecated
    void reportAccountResult(List<String> accounts, JSONObject result);

    void reportAliasAddResult(String alias, JSONObject result);

    @Deprecated
    void reportAliasDeleteResult(String alias, JSONObject result);

    @Deprecated
    void reportAliasResult(List<String> aliases, JSONObject result);

    void reportClick(JSONObject result);

    /**
     * Takes the same context, app key, secret and callback that PushClient.initPush receives,
     * together with the JSON result.
     */
    void reportCommand(Context context, String appKey, String appSecret, JSONObject result, PushCallback statusCallback);

    void reportCustomMessage(JSONObject result);

    @Deprecated
    void reportErrorCode(int code, JSONObject result);

    void reportMessageArrived(JSONObject result);

    void reportMessageShown(JSONObject result);

    void reportNotificationDismiss(JSONObject result);

    void reportPermissionResult(JSONObject result);

    @Deprecated
    void reportPush(JSONObject result);

    /**
     * Repeats the arguments of PushClient.setPushTime alongside the result.
     */
    void reportPushTimeResult(List<Integer> weekDays, int startHour, int startMinute, int endHour, int endMinute, JSONObject result);

    void reportRegisterResult(JSONObject result);

    void reportSwitchResult(JSONObject result);

    void reportTagDeleteResult(List<String> tags, JSONObject result);

    void reportTagResult(List<String> tags, JSONObject result);

    void reportUnregisterResult(JSONObject result);
}
