package push2;

import java.util.List;

import callback.PushCallback;
import push.PushManager;

/**
 * The app's answer to the vendor push's results: a successful registration keeps its id with
 * setAccount, which the push's later calls need; the other results need nothing from the app.
 */
public class VendorPushCallback implements PushCallback {

    @Override
    public void onRegister(int code, String registerId) {
        if (code == PushManager.CODE_SUCCESS) {
            PushManager.getInstance().setAccount(registerId);
        }
    }

    @Override
    public void onUnRegister(int code) {
    }

    @Override
    public void onGetAliases(int code, List<String> aliases) {
    }

    @Override
    public void onSetAliases(int code, List<String> aliases) {
    }

    @Override
    public void onUnsetAliases(int code, List<String> aliases) {
    }

    @Override
    public void onGetTags(int code, List<String> tags) {
    }

    @Override
    public void onSetTags(int code, List<String> tags) {
    }

    @Override
    public void onUnsetTags(int code, List<String> tags) {
    }

    @Override
    public void onGetUserAccounts(int code, List<String> accounts) {
    }

    @Override
    public void onSetUserAccounts(int code, List<String> accounts) {
    }

    @Override
    public void onUnsetUserAccounts(int code, List<String> accounts) {
    }

    @Override
    public void onSetPushTime(int code, String pushTime) {
    }

    @Override
    public void onGetPushStatus(int code, int status) {
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
    }
}
