package cartoon;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import drm.BookDirUtil;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Asks the server for a chapter's DRM token when the page reader refuses it (405 not unlocked, 406
 * to be recharged, 407 for VIP readers). The answer goes into the lock: state 2 a new token is
 * kept (the reader tries again), 4 refused (code, error text and status for the reader's dialog),
 * 5 no answer. It runs on the page loader's thread and waits for the answer.
 */
public class CartoonDrmHelper {
    public static final long TIMEOUT_SECONDS = 20;
    public final String cartoonId;
    public final int chapterId;
    public final boolean vip;
    public final DrmLock lock;

    public CartoonDrmHelper(String cartoonId, int chapterId, boolean vip, DrmLock lock) {
        this.cartoonId = cartoonId;
        this.chapterId = chapterId;
        this.vip = vip;
        this.lock = lock;
    }

    public void requestUnlock() {
        request(false);
    }

    public void requestRecharge() {
        request(true);
    }

    private void request(boolean recharge) {
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == 5) {
                    answer[0] = String.valueOf(data);
                }
                if (what == 0 || what == 5) {
                    done.countDown();
                }
            }
        });
        channel.requestGet(URL.appendURLParam(URL.URL_CARTOON_DRM_TOKEN + "&bid=" + cartoonId + "&cid=" + chapterId
                + (recharge ? "&recharge=1" : "") + (vip ? "&vip=1" : "")));
        try {
            done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.e(e);
        }
        synchronized (lock) {
            lock.state = 5;
            if (answer[0] == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(answer[0]);
                JSONObject body = json.optJSONObject("body");
                lock.code = json.optInt("code", -1);
                lock.errorStr = json.optString("msg");
                lock.status = body == null ? 0 : body.optInt("status");
                lock.extra = vip ? 1 : 0;
                String token = body == null ? "" : body.optString("token");
                if (lock.code == 0 && token.length() > 0) {
                    BookDirUtil.saveToken(Integer.parseInt(cartoonId), chapterId, token);
                    lock.state = 2;
                } else {
                    lock.state = 4;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * A DRM answer: state (0 none yet, 1 open, 2 and 3 try again with a new token, 4 refused, 5 no
     * answer), the server's code, error text and status, and the extra flag the dialog gets.
     */
    public static class DrmLock {
        public int state;
        public int code;
        public String errorStr;
        public int status;
        public int extra;

        /** Clears the last answer, for the next page. */
        public synchronized void wake() {
            state = 0;
            code = 0;
            errorStr = null;
            status = 0;
            notifyAll();
        }
    }
}
