/*
 * Serves sign-in requests from other apps over a Messenger backed by its own HandlerThread, so
 * requests are handled one at a time off the main thread. A request whose packageName is not a
 * package of the sending uid gets only result false. An accepted request clears the static result
 * and the token for its appId, starts AuthorActivity, and blocks on the static lock for up to two
 * minutes. It then answers with whatever result and tokenCache entry are present when it wakes.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * The service an outside app binds to sign its user in with this app's account. A request (a
 * Message whose data holds appId, packageName, packageSign and optionally showLogin, with a reply
 * Messenger) starts AuthorActivity with the same extras and waits on lock until the activity
 * answers; the reply's data holds "result" and, on success, "authCode" and "userName" of the
 * tokenCache entry, or "errorCode".
 */
public class AccountService extends Service {
    public static final Object lock = new Object();
    public static boolean result;
    public static final Map<String, AuthToken> tokenCache = new HashMap<>();
    /** How long a request waits for the user. */
    public static final long WAIT_MS = 120 * 1000;

    public HandlerThread thread;
    public Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("AccountService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // sendingUid is the uid the system recorded for the sender, so this check ties the
                // claimed packageName to the real caller.
                if (isCaller(msg.sendingUid, msg.getData().getString("packageName"))) {
                    authorize(msg.getData(), msg.replyTo);
                } else if (msg.replyTo != null) {
                    Bundle answer = new Bundle();
                    answer.putBoolean("result", false);
                    Message reply = Message.obtain();
                    reply.setData(answer);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        LOG.e(e);
                    }
                }
            }
        });
    }

    /**
     * True only when packageName is one of the packages under the uid; a null package list or a
     * null name is refused.
     */
    private boolean isCaller(int uid, String packageName) {
        String[] packages = getPackageManager().getPackagesForUid(uid);
        if (packages == null || packageName == null) {
            return false;
        }
        for (String p : packages) {
            if (packageName.equals(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    public void authorize(Bundle request, Messenger replyTo) {
        String appId = request.getString(AuthorActivity.KEY_APP_ID);
        Bundle answer = new Bundle();
        synchronized (lock) {
            // Reset before the activity starts, so a timeout or an interruption answers false
            // instead of an earlier request's outcome.
            result = false;
            // Drops any token left for this appId, so an old answer cannot be returned.
            tokenCache.remove(appId);
            Intent intent = new Intent(this, AuthorActivity.class).putExtras(request)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            try {
                // wait releases lock while sleeping, so other code can take it and notify. It
                // returns on notify, after WAIT_MS (120000 ms), or spuriously.
                lock.wait(WAIT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to answer with whatever is stored.
                Thread.currentThread().interrupt();
            }
            // The entry is removed as it is read, so each token is handed out only once.
            AuthToken token = tokenCache.remove(appId);
            answer.putBoolean("result", result);
            if (token != null) {
                answer.putString("authCode", token.getAuthCode());
                answer.putString("userName", token.getUserName());
                answer.putInt("errorCode", token.getErrorCode());
            }
        }
        if (replyTo != null) {
            Message reply = Message.obtain();
            reply.setData(answer);
            try {
                replyTo.send(reply);
            } catch (RemoteException e) {
                LOG.e(e);
            }
        }
    }
}
