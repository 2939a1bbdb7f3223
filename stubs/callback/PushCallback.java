package callback;

import java.util.List;

/**
 * Stand-in for the vendor push SDK's result callback (the vendor's SDK is not served): the results
 * that PushManager reports. PushManager.CODE_SUCCESS is success; -2 is a call that failed.
 */
public interface PushCallback {
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onGetAliases(int code, List<String> aliases);

    void onSetAliases(int code, List<String> aliases);

    void onUnsetAliases(int code, List<String> aliases);

    void onGetTags(int code, List<String> tags);

    void onSetTags(int code, List<String> tags);

    void onUnsetTags(int code, List<String> tags);

    void onGetUserAccounts(int code, List<String> accounts);

    void onSetUserAccounts(int code, List<String> accounts);

    void onUnsetUserAccounts(int code, List<String> accounts);

    void onSetPushTime(int code, String pushTime);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);
}
