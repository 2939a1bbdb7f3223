package push;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

import callback.PushCallback;

/**
 * Stand-in for the vendor push SDK's client interface (the vendor's SDK is not served): the
 * methods that PushManager implements.
 */
public interface PushApi {
    void initPush(Context appContext, String appKey, String appSecret, PushCallback pushCallback);

    void isSupportPush();

    void closePush();

    void openPush();

    void reportSwitch();

    void queryNotificationStatus();

    void requestUserAccounts();

    void queryTags();

    void reportCommand(Context context, String appKey, String appSecret, JSONObject clickReport, PushCallback pushCallback);

    void resumePush();

    void pausePush();

    void reportTagResult(List<String> tagList, JSONObject clickReports);

    void reportTagDeleteResult(List<String> tagList, JSONObject clickReports);

    void reportAliasResult(List<String> aliasList, JSONObject clickReports);

    void reportAccountResult(List<String> accountList, JSONObject clickReports);

    void reportAccountDeleteResult(List<String> accountList, JSONObject clickReports);

    void reportAccountAddResult(List<String> accountList, JSONObject clickReports);

    void reportAliasAddResult(String accountList, JSONObject clickReports);

    void reportAliasDeleteResult(String accountList, JSONObject clickReports);

    void reportCustomMessage(JSONObject clickReport);

    void reportRegisterResult(JSONObject clickReport);

    void reportUnregisterResult(JSONObject clickReport);

    void reportPushTimeResult(List<Integer> weekDays, int startHour, int startMin, int endHour, int endMin, JSONObject clickReport);

    void reportMessageShown(JSONObject clickReport);

    void reportPush(JSONObject clickReport);

    void reportMessageArrived(JSONObject clickReport);

    void getUserAccounts(JSONObject clickReport);

    void reportSwitchResult(JSONObject clickReport);

    void getNotificationStatus(JSONObject clickReport);

    void reportClick(JSONObject clickReports);

    void reportErrorCode(int errorMessage, JSONObject clickReport);

    void setNotificationType(int type);

    void register();

    void unRegister();

    String getRegisterId();

    void setAccount(String account);

    void setTags(List<String> tagList);

    void unsetTags(List<String> tagList);

    void getTags(JSONObject clickReports);

    void setPushTime(List<Integer> weekDays, int startHour, int startMin, int endHour, int endMin);

    void getPushState();

    void setAliases(List<String> value);

    void unsetAliases(List<String> aliasList);

    void setAlias(String alias);

    void unsetAlias(String alias);

    void setAccounts(List<String> accountList);

    void unsetAccounts(List<String> accountList);
}
