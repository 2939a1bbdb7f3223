/*
 * Keeps the current user's avatar frame info both in memory and in SPHelperTemp under the per-user
 * key. fetchFromServer requests it, and on success saveInfo stores the response's data object in
 * both places before the listener is told. getInfo prefers the stored string, parsing it again on
 * each call, and falls back to the in-memory copy when nothing is stored. A ReentrantLock
 * serialises getInfo, saveInfo and clearInfo around cachedInfo.
 */
package app.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.concurrent.locks.ReentrantLock;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONObject;

public class AvatarFrameManager {
    public static AvatarFrameManager instance;
    /**
     * Starts as an empty record, so getInfo returns a non-null object until something is stored.
     */
    public AvatarFrameInfo cachedInfo = new AvatarFrameInfo();
    public ReentrantLock lock = new ReentrantLock();
    public MineRely.IRequestListener loadListener;

    /**
     * Lazily creates the single instance, and the class lock keeps two threads from each creating
     * one.
     */
    public static AvatarFrameManager getInstance() {
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    instance = new AvatarFrameManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    public AvatarFrameInfo getInfo() {
        lock.lock();
        try {
            AvatarFrameInfo info;
            String string = SPHelperTemp.getInstance().getString(AvatarFrameInfoParser.getSpKey(), "");
            if (!TextUtils.isEmpty(string)) {
                // A stored string that fails to parse yields null, which then also replaces
                // cachedInfo.
                info = AvatarFrameInfoParser.parseInfo(string);
                cachedInfo = info;
            } else {
                info = cachedInfo;
            }
            return info;
        } finally {
            lock.unlock();
        }
    }

    public void fetchFromServer() {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object baseObj) {
                // 5: the response body arrived as a string
                if (what == 5) {
                    String jsonStr = (String) baseObj;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String code = jsonObject.optString("code", "-1");
                        // Only code "0" counts as success; a missing code defaults to "-1" and is
                        // skipped.
                        if ("0".equals(code)) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // If data is absent, optJSONObject returns null and toString throws;
                            // the catch logs it and the listener is not called.
                            saveInfo(data.toString());
                            if (loadListener != null) {
                                loadListener.onLoadComplete();
                            }
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        });
        httpChannel.get(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }

    public void saveInfo(String info) {
        lock.lock();
        try {
            cachedInfo = AvatarFrameInfoParser.parseInfo(info);
            SPHelperTemp.getInstance().setString(AvatarFrameInfoParser.getSpKey(), info);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resets the in-memory object only; a string already stored under the key is still read back
     * by the next getInfo.
     */
    public void clearInfo() {
        lock.lock();
        try {
            cachedInfo.reset();
        } finally {
            lock.unlock();
        }
    }


    public void setLoadListener(MineRely.IRequestListener loadListener) {
        this.loadListener = loadListener;
    }
}
