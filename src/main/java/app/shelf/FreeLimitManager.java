/*
 * Tracks, for each book id, when its limited-time free period ends, stored in seconds and compared
 * against server-or-phone time in milliseconds. The map is loaded from a JSON cache file when the
 * instance is built. refreshFreeLimit refreshes it from the server at most once a day through
 * requestFreeLimit, and saveToFile writes it back whole. isFreeLimited and showRemainingTime only
 * read the map, while putExpireTime and removeFreeLimit change it and persist only when the stored
 * value actually changes.
 */
package app.shelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 限免书时间管理
 */
public class FreeLimitManager {

    public static FreeLimitManager instance;
    /**
     * Book id to end time in seconds. Iterating a ConcurrentHashMap does not throw on concurrent
     * changes, so saveToFile and refreshFreeLimit can walk it while other calls update it.
     */
    public ConcurrentHashMap<String, Long> limitMap = new ConcurrentHashMap<String, Long>();

    public static final String CACHE_FILE_PATH = PATH.getCacheDirInternal() + "1476779416";          // 限免时间
    /**
     * These short keys are the field names inside each cached JSON object; the constructor and
     * saveToFile must use the same ones.
     */
    public static final String KEY_BOOK_ID = "a";          // 书 id
    public static final String KEY_DISCOUNT_END = "b";     // 限免结束时间

    public FreeLimitManager() {
        String array = FILE.readPathContent(CACHE_FILE_PATH);
        LOG.I("FreeLimitManager","readPathContent array.toString():" + array);
        // A missing or blank file leaves the map empty. optString and optLong return defaults for
        // absent fields, so such an entry has end time 0 and never counts as free. A malformed
        // array stops loading but keeps the entries read before it.
        if (array != null && !TextUtils.isEmpty(array.trim())) {
            try {
                JSONArray jsArray = new JSONArray(array);
                int len = jsArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsobj = jsArray.getJSONObject(i);
                    limitMap.put(jsobj.optString(KEY_BOOK_ID), jsobj.optLong(KEY_DISCOUNT_END));
                }
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    public static FreeLimitManager getInstance() {
        // Double-checked lazy creation. The first call reads the cache file, so that call does
        // file I/O on the calling thread.
        if (instance == null) {
            synchronized (FreeLimitManager.class) {
                if (instance == null) {
                    instance = new FreeLimitManager();
                }
            }
        }
        return instance;
    }

    private boolean isDateChanged() {
        // True whenever today's date differs from the one saved after the last successful refresh,
        // including when none has been saved yet.
        return !app.date.DateUtil.getToday().equalsIgnoreCase(SPHelperTemp.getInstance().getString("request_free_limit_date", ""));
    }

    /**
     * Posts the ids as the form body bids=... On response code 0 it first calls onClear so the
     * caller can drop old entries, then adds each qualifying book and calls onSuccess. Entries
     * added here are not written to the cache file; persisting is left to the callback.
     */
    public void requestFreeLimit(String bids, final FreeLimitCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object msg) {
                switch (eventType) {
                    case 5: // 接收完成
                        LOG.e("requestLimitFreeData data:" + msg);
                        try {
                            JSONObject jss = new JSONObject((String) msg);
                            // A missing code field reads as -1, so it goes to onError like any
                            // other non-zero code.
                            int code = jss.optInt("code", -1);
                            if (code == 0) {
                                if (callback != null) {
                                    callback.onClear();
                                }
                                JSONObject jsobj = jss.optJSONObject("body");
                                JSONObject info = jsobj.optJSONObject("userInfo");
                                boolean isVip = info != null && info.optInt("is_vip_user") == 1;
                                JSONArray jsarr = jsobj.optJSONArray("list");
                                // A missing list is treated as zero books: the request still
                                // succeeds with nothing added after onClear.
                                int len = jsarr == null ? 0 : jsarr.length();
                                JSONObject temp;
                                for (int i = 0; i < len; ++i) {
                                    temp = jsarr.optJSONObject(i);
                                    if (temp == null) {
                                        continue;
                                    }
                                    // A book is kept only if is_free is 1 and discount_end_time is
                                    // positive; for a VIP user it must also have is_vip_book 0.
                                    // Example: the item is_free 1, discount_end_time 5000,
                                    // is_vip_book 1 is skipped for a VIP user but stored with end
                                    // 5000 for a non-VIP user.
                                    boolean canDiscount = true;
                                    //判断是否是限免书
                                    canDiscount &= temp.optInt("is_free") == 1 &&
                                                   temp.optLong("discount_end_time") > 0;
                                    //如果是vip,排除vip书
                                    if (isVip) {
                                        canDiscount &= temp.optInt("is_vip_book") == 0;
                                    }
                                    if (canDiscount) {
                                        limitMap.put(temp.optString("bid"), temp.optLong("discount_end_time"));
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                        break;
                    case 0: // 出错
                        LOG.e("requestLimitFreeData EVENT_ON_ERROR data:" + msg);
                        if (callback != null) {
                            callback.onError();
                        }
                        break;
                    case 10: // 收到响应头
                        Util.setServerTimeFromHeader(msg);
                        break;
                }
            }
        });
        try {
            // Exceptions from encoding or posting the request are only logged, and the callback is
            // not told.
            httpChannel.postData(URL.appendURLParam(URL.URL_BOOK_FREETIME), ("bids=" + bids).getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 存入过期时间
     *
     * @param bid
     * @param endTime
     */
    public void putExpireTime(String bid, long endTime) {
        // put returns the previous value, so the file is rewritten only for a new id or a
        // different end time.
        Long oldTime = limitMap.put(bid, endTime);
        if (oldTime == null || endTime != oldTime.longValue()) {
            //保存新值
            saveToFile();
        }
    }

    /**
     * Returns true and posts the remaining-time text with a 250 ms delay while the period has not
     * ended. Each unit is the remaining milliseconds divided down, minus the larger units already
     * counted: 90,061,000 ms gives 1 day, 25-24=1 hour, 1501-1440-60=1 minute and 1 second, shown
     * as days and hours. Under a day it shows hours and minutes; under an hour it shows minutes
     * and seconds.
     */
    public boolean showRemainingTime(String bid) {
        Long value = limitMap.get(bid);
        if (value != null && value * 1000 > Util.getServerTimeOrPhoneTime()) {
            long temp = value * 1000 - Util.getServerTimeOrPhoneTime();
            long day = temp / (86400 * 1000); //day
            long hour = temp / (3600 * 1000) - day * 24; //hour
            long min = temp / (60 * 1000) - day * 24 * 60 - hour * 60; //minute
            long sec = temp / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60; //sec
            StringBuilder sb = new StringBuilder();
            sb.append("限免剩余时间：");
            if (day >= 1) {
                sb.append(day).append("天").append(hour).append("小时");
            } else if (hour >= 1) {
                sb.append(hour).append("小时").append(min).append("分钟");
            } else {
                sb.append(min).append("分").append(sec).append("秒");
            }
            APP.sendMessageDelay(2, sb.toString(), 250);
            return true;
        }
        return false;
    }

    /**
     * 判断是否限免中
     *
     * @param bid
     * @return
     */
    public boolean isFreeLimited(String bid) {
        Long freeEndTime = limitMap.get(bid);
        // End times are in seconds, so they are scaled by 1000 before comparing with the
        // millisecond clock. An unknown id is never free.
        return freeEndTime != null &&
               Util.getServerTimeOrPhoneTime() < freeEndTime * 1000;
    }

    /**
     * 限免结束移除记录
     *
     * @param bid
     */
    public void removeFreeLimit(String bid) {
        Long value = limitMap.remove(bid);
        if (value != null) {
            saveToFile();
        }
    }

    public interface FreeLimitCallback {
        void onSuccess();

        void onClear();

        void onError();
    }

    /**
     * 刷新限免时间.
     */
    public void refreshFreeLimit(boolean forceUpdate) {
        // Without forceUpdate a request goes out only when the date has changed since the last
        // success. Failed or skipped attempts leave the date unchanged, so a later call on the
        // same day tries again.
        if (forceUpdate || isDateChanged()) {
            //一天只固定拉一次列表
            Iterator<Map.Entry<String, Long>> iterator = limitMap.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                sb.append(entry.getKey()).append(",");
            }
            // With an empty map there is nothing to ask about, so no request is sent and no date
            // is recorded.
            if (sb.length() > 0) {
                FreeLimitCallback callback = new FreeLimitCallback() {

                    @Override
                    public void onSuccess() {
                        SPHelperTemp.getInstance().setString("request_free_limit_date", app.date.DateUtil.getToday());
                        saveToFile();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onClear() {
                        // Clears the whole map before the fresh list is added, so books the server
                        // no longer reports as free drop out.
                        limitMap.clear();
                    }
                };
                // deleteCharAt strips the trailing comma, so ids a1 and b2 are sent as "a1,b2".
                requestFreeLimit(sb.deleteCharAt(sb.length() - 1).toString(), callback);
            }
        }
    }

    /**
     * Rewrites the whole cache file from the current map as an array of a/b objects, the same
     * format the constructor reads.
     */
    public void saveToFile() {
        JSONArray jsArray = new JSONArray();
        for (ConcurrentHashMap.Entry<String, Long> entry : limitMap.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put(KEY_BOOK_ID, key);
                jsObj.put(KEY_DISCOUNT_END, value);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            jsArray.put(jsObj);
        }
        FILE.writePathContent(CACHE_FILE_PATH, jsArray.toString());
        LOG.I("FreeLimitManager", "saveAll array.toString():" + jsArray.toString());
    }
}
