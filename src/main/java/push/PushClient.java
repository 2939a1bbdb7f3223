/*
 * Declares the client-side push operations. These are initialisation with app key, secret and
 * status callback, registration and unregistration, opening, closing, pausing and resuming push,
 * tag, alias and account management, notification controls and a delivery time window. It extends
 * ReportCallback, so every implementation also receives the results of these operations.
 */
package push;

import android.content.Context;

import java.util.List;

import callback.PushCallback;

public interface PushClient extends ReportCallback {
    void clearNotification();

    void closePush();

    void getNotificationStatus();

    @Deprecated
    void getPushState();

    @Deprecated
    void getRegisterId();

    String getRegistrationId();

    void initPush(Context context, String appKey, String appSecret, PushCallback statusCallback);

    void isSupportPush();

    void openPush();

    void pausePush();

    void register();

    void requestPermission();

    void resumePush();

    void setAccount(String account);

    @Deprecated
    void setAccounts(List<String> accounts);

    void setAlias(String alias);

    void setAliases(List<String> aliases);

    @Deprecated
    void setNotificationType(int type);

    /**
     * The same week days, hours and minutes come back in ReportCallback.reportPushTimeResult
     * together with the JSON result.
     */
    void setPushTime(List<Integer> weekDays, int startHour, int startMinute, int endHour, int endMinute);

    @Deprecated
    void setTags(List<String> tags);

    void unRegister();

    @Deprecated
    void unsetAccounts(List<String> accounts);

    @Deprecated
    void unsetAlias(String alias);

    void unsetAliases(List<String> aliases);

    void unsetTags(List<String> tags);
}
