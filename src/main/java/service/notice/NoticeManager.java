/*
 * Fetches notice data from a server at most once a day, after a randomly chosen early-morning
 * time, and caches the parsed items by category in CartoonFloatMessages. It also posts cached
 * items as system notifications. executeNotice is the entry point: when the hourly throttle
 * allows, it shows the cached items, then calls scheduleFetch, which queues and starts a
 * NoticeFetcher thread once shouldFetchToday opens the daily gate. The fetcher's HTTP callback
 * feeds parseResponse, which stores the fetch date and the next time threshold in SPHelperTemp and
 * fills categories 1, 2 and 3 for later display. A NotificationManager must be supplied through
 * setNotificationManager before notices can be posted.
 */
package service.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.service.NotificationItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import push2.NotificationChannels;
import push2.PushHelper;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

    /**
     * 介绍：负责管理提醒服务
     */

    public static final String dateKey = "HTTP_REQ_DATE";
    /**
     * Preference key for the time-of-day threshold in milliseconds since midnight (see toMillis);
     * values below 10 count as unset.
     */
    public static final String randDateKey = "HTTP_REQ_DATE_RAND";

    public Context context;

    /**
     * FIFO queue of fetch threads; runNextTask polls from it, and parseResponse clears it when a
     * response arrives.
     */
    public LinkedList<NoticeFetcher> pendingTasks = null;

    public NotificationManager notificationManager;

    /**
     * Starts with an empty queue and lastNoticeTime at -1, so the first shouldExecute call passes
     * the hourly throttle.
     */
    public NoticeManager(Context context) {
        this.context = context;
        this.pendingTasks = new LinkedList<NoticeFetcher>();
        resetLastNoticeTime();
    }

    /**
     * Daily gate: returns true only when no fetch is recorded for today, any server-sent
     * NextLoginTime wait has passed, and the current time of day is past the stored random
     * threshold.
     */
    private boolean shouldFetchToday() {
        int storeDate = SPHelperTemp.getInstance().getInt(dateKey, 0);
        if (CartoonFloatMessages.getInstance().getNextLoginTime() != 0)
        {
            // With a server-sent NextLoginTime, no fetch happens while the stored date plus that
            // value is above the current date value.
            if (storeDate + CartoonFloatMessages.getInstance().getNextLoginTime() > Util.getCurrDate()) {
                return false;
            }
        }
        Date date = new Date();
        int hour = date.getHours();
        int minute = date.getMinutes();

        // A fetch already recorded for today blocks any further fetch until the date changes.
        if (Util.isToday(storeDate)) {
            return false;
        } else {
            //尚未记下时间点时,记下当前时间
            int itime = toMillis(hour, minute);
            int itimeRand = SPHelperTemp.getInstance().getInt(randDateKey, 0);
            // An unset threshold (default 0) is filled with the current time of day, so the first
            // check after install or reset only records the threshold and the next check can pass.
            if (itimeRand < 10) {
                SPHelperTemp.getInstance().setInt(randDateKey, itime);
                return false;
            } else if (itime > itimeRand) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * 调用获取通知的网络接口
     */
    private void scheduleFetch() {
        // A new fetcher is queued only when nothing is pending and no notices are cached, so at
        // most one request is outstanding.
        if (shouldFetchToday()) {
            if (pendingTasks.isEmpty() && !CartoonFloatMessages.getInstance().hasNotices()) {
                NoticeFetcher fetcher = new NoticeFetcher();
                pendingTasks.addFirst(fetcher);
            }
        }
        // Runs outside the gate check, so a task left in the queue still starts even when today's
        // gate is closed.
        if (!pendingTasks.isEmpty()) {
            runNextTask();
        }
    }

    //获取通知项并显示
    private void showNotification(NotificationItem item) {
        try {
            if(!PushHelper.isPushEnabled()){
                return;
            }
            if(!PushHelper.checkDailyPushLimit()){
                return;
            }

            if (item == null) {
                return;
            }

            Context appContext = context;
            Intent mIntent = null;
            // Actions 1, 3, 4, 5 and 6 open WelcomeActivity with mActionURL as data; action 2
            // opens the URL in an outside viewer; action 7 adds download details taken from
            // mOther.
            switch (item.mAction) {
                case 1:
                    //用户信息
                    mIntent = new Intent(appContext, WelcomeActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("NaviIndex", 0);
                    mIntent.putExtras(mBundle);
                    mIntent.setData(Uri.parse(item.mActionURL));
                    break;
                case 2:
                    //打开某一网页
                    Uri uri = Uri.parse(item.mActionURL);
                    mIntent = new Intent(Intent.ACTION_VIEW, uri);
                    break;
                case 3:
                    //打开应用内的某一网页
                case 4:
                    //打开图书馆
                case 5:
                    //检查书籍更新
                    Uri mURL = Uri.parse(item.mActionURL);
                    mIntent = new Intent(appContext, WelcomeActivity.class);
                    mIntent.setData(mURL);
                    break;
                case 6: //软件 应用单点
                    Uri mSoftPage = Uri.parse(item.mActionURL);
                    mIntent = new Intent(appContext, WelcomeActivity.class);
                    mIntent.setData(mSoftPage);

                    Bundle mSoftPageData = new Bundle();
                    // mOther is the JSON built by parseAppItems for AppPage items; if it does not
                    // parse, the intent keeps only its data URI and carries no extras.
                    try {
                        JSONObject mTmpSoftPage = new JSONObject(item.mOther);
                        String mSoftPageURL = mTmpSoftPage.getString("Url");
                        mSoftPageData.putString("URL", mSoftPageURL);
                        mSoftPageData.putInt("Action", 6);
                        mIntent.putExtras(mSoftPageData);
                    } catch (Exception e) {
                    }

                    break;
                case 7: // 应用下载
                    Uri mSoftDown = Uri.parse(item.mActionURL);
                    mIntent = null;

                    try {
                        mIntent = new Intent(appContext, WelcomeActivity.class);
                        Bundle mSoftDownData = new Bundle();
                        mIntent.setData(mSoftDown);

                        // Reads the keys written by parseAppItems for AppDown items; a missing
                        // "Url" throws, the error is logged, and the intent keeps its data but
                        // gets no extras.
                        JSONObject mTmpSoftDown = new JSONObject(item.mOther);
                        String mFileName = mTmpSoftDown.getString("Url");
                        // 应用自定义包信息
                        mSoftDownData.putString("URL", mFileName);
                        mSoftDownData.putString("FileName", mTmpSoftDown.optString("FileName", ""));
                        mSoftDownData.putString("PackageName", mTmpSoftDown.optString("PackageName", ""));
                        mSoftDownData.putString("ShowName", mTmpSoftDown.optString("ShowName", ""));
                        mSoftDownData.putString("IconURL", mTmpSoftDown.optString("IconURL", ""));
                        mSoftDownData.putString("ApkSize", mTmpSoftDown.optString("ApkSize", ""));
                        mSoftDownData.putString("Id", mTmpSoftDown.optString("AppId", ""));

                        mSoftDownData.putInt("Action", 7);
                        mIntent.putExtras(mSoftDownData);
                    } catch (Exception e) {
                        LOG.e(e);
                        LOG.E("devTest", "AccountService.ACTION_APP_DOWN Exception");
                    }

                    break;
            }

            PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, 0,
                    mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification mNotification;
            // The default sound is enabled only inside the push hours; otherwise no default sound,
            // vibration or light is applied.
            final int nErrFlag = (PushHelper.isWithinPushHours() ? Notification.DEFAULT_SOUND : 0);
            
	        mNotification = new NotificationCompat.Builder(context)
	                .setSmallIcon(Util.getNotificationIconId())
	                .setContentTitle(item.mTitle)
	                .setContentText(item.mMsg)
	                .setContentIntent(mPendingIntent)
	                .setTicker(item.mTitle)
	                .setAutoCancel(true)
	                .setWhen(System.currentTimeMillis())
	                .setDefaults(nErrFlag)
                    .setChannelId(NotificationChannels.getChannelId(1))
	                .build();

            // The message replaces the title as ticker text whenever it is non-empty.
            if (!TextUtils.isEmpty(item.mMsg)) {
                mNotification.tickerText = item.mMsg;
            }
            // Callers use fixed IDs 1, 2 and 3, so cancelling first and then notifying leaves one
            // notification per category, with each new one replacing the last.
            notificationManager.cancel(item.mID);
            notificationManager.notify(item.mID, mNotification);

        } catch (Exception e) {
            LOG.e(e);
        }

    }

    /**
     * Merges every category-2 item with action 5 into one notification whose title holds the count
     * and whose body joins the messages with spaces. For example, three such items give a body of
     * "a b c " and a count of 3 in the title. When there are none, it shows the single item from
     * getNotice(2) instead. Any exception is swallowed.
     */
    private void showUpdateNotice() {
        try {
            int nCount = 0;
            LinkedList<NotificationItem> mNoticeItemList = CartoonFloatMessages
                    .getInstance().getNotices(2);
            if (mNoticeItemList != null)
                nCount = mNoticeItemList.size();

            LinkedList<NotificationItem> mUpdateNoticeItemList = new LinkedList<NotificationItem>();

            for (int i = 0; i < nCount; i++) {
                //获取更新的消息
                NotificationItem mNoticeItem = mNoticeItemList.get(i);
                if (mNoticeItem.mAction == 5) {
                    mUpdateNoticeItemList.add(mNoticeItem);
                }
            }

            if (mUpdateNoticeItemList.size() > 0) {
                StringBuffer mBuffer = new StringBuffer();
                for (int i = 0; i < mUpdateNoticeItemList.size(); i++) {
                    mBuffer.append(mUpdateNoticeItemList.get(i).mMsg + " ");
                }

                String strTitle = String.format(
                        APP.getString(R.string.hava_update_book),
                        mUpdateNoticeItemList.size());
                // The merged item uses action 5, so showNotification opens WelcomeActivity with
                // the local CheckUpdateOnline URI.
                NotificationItem mUpdateNoticeItem = new NotificationItem(
                        strTitle, mBuffer.toString(), 5,
                        "local://CheckUpdateOnline");
                mUpdateNoticeItem.mID = 2;
                showNotification(mUpdateNoticeItem);
                // Only the merged items are marked as shown; other category-2 items stay in the
                // cache.
                CartoonFloatMessages.getInstance().markNoticesShown(2,
                        mUpdateNoticeItemList);
            } else {
                NotificationItem mUpdateNoticeItem = CartoonFloatMessages
                        .getInstance().getNotice(2);
                if (mUpdateNoticeItem != null) {
                    mUpdateNoticeItem.mID = 2;
                    showNotification(mUpdateNoticeItem);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Minimum gap between notice displays: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long FEQ = 60 * 60 * 1000;
    public long lastNoticeTime;

    private void resetLastNoticeTime() {
        lastNoticeTime = -1;
    }

    //限制一小时最多执行一次
    private boolean shouldExecute() {
        Date date = new Date();
        int hour = date.getHours();
        boolean canUse;

        if (hour >= 0 && hour <= 24) {
            canUse = true;
        } else {
            canUse = false;
        }
        if (canUse && System.currentTimeMillis() - lastNoticeTime >= FEQ) {
            lastNoticeTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * 挑选一个随机的时间点
     */
    private int pickRandomTime() {
        int itemHour = 0;
        int itemMinute = 0;
        try {
            String startTime = "01:01:00";
            String endTime = "06:59:59";
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date startDate = df.parse(startTime);
            Date endDate = df.parse(endTime);
            // Both strings are parsed on the same epoch day, so the random instant keeps the same
            // date and only its hour and minute are used.
            if (startDate.getTime() < endDate.getTime()) {
                long randTime = randomBetween(startDate.getTime(),
                        endDate.getTime());
                Date date2 = new Date(randTime);
                itemHour = date2.getHours();
                itemMinute = date2.getMinutes();
            } else {
                throw new Exception();
            }

        } catch (Exception e) {
            LOG.e(e);
        }
        // If parsing failed or the hour came out 0, it falls back to an hour of 1–6 and a minute
        // of 1–58.
        if (0 == itemHour) {//随机数出错
            Random rand = new Random();
            itemHour = rand.nextInt(6) + 1;
            itemMinute = rand.nextInt(58) + 1;
        }
        return toMillis(itemHour, itemMinute);
    }

    /**
     * Returns a value in [a, b) scaled from Math.random(); a result equal to either bound is drawn
     * again recursively.
     */
    public static long randomBetween(long a, long b) {
        long nOffset = (long) (Math.random() * (b - a)) + a;
        //防止极端情况
        if (nOffset == a || nOffset == b) {
            return randomBetween(a, b);
        }
        return nOffset;
    }

    /**
     * Polls the head task and starts its thread; polling removes it, so the same Thread object is
     * never started twice.
     */
    public synchronized void runNextTask() {
        if (!pendingTasks.isEmpty()) {
            NoticeFetcher task = pendingTasks.poll();
            if (task != null)
                task.startFetch();
        }
    }

    /**
     * Shows cached notices in a fixed order, category 3 (ID 3), then update notices (ID 2), then
     * category 1 (ID 1), but only when notices exist and the hourly throttle passes. It then
     * always calls scheduleFetch, which applies the daily fetch limit.
     */
    public synchronized void executeNotice() {
        try {
            if (CartoonFloatMessages.getInstance().hasNotices()) {
                LOG.I("LOG", "-------onExcuteNotice-----");
                if (shouldExecute()) {
                    //执行网络提醒
                    NotificationItem mADItem = CartoonFloatMessages.getInstance().getNotice(3);
                    NotificationItem mPersonItem = CartoonFloatMessages.getInstance().getNotice(1);

                    if (mADItem != null && !mADItem.equals("")) {
                        mADItem.mID = 3;
                        showNotification(mADItem);
                        // The category-3 item is marked as shown right after posting, even if
                        // showNotification returned early because of the push settings.
                        CartoonFloatMessages.getInstance().markNoticeShown(3, mADItem);
                    }

                    showUpdateNotice();

                    if (mPersonItem != null && !mPersonItem.equals("")) {
                        mPersonItem.mID = 1;
                        showNotification(mPersonItem);
                        CartoonFloatMessages.getInstance().markNoticeShown(1, mPersonItem);
                    }
                }

            }
        } catch (Exception e) {
            LOG.e(e);
        }
        //在schedule中统一处理次数限制
        scheduleFetch();
    }

    public synchronized void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }


    /**
     * Worker thread that requests the notice URL and, through the HTTP callback, hands the
     * response body to parseResponse.
     */
    public class NoticeFetcher extends Thread {

        /**
         * Turns "Person" entries into category-2 items titled with bookName. Every key read with
         * getString is required; if one is missing, the exception discards the whole array,
         * because items are stored only after the loop.
         */
        private void parsePerson(JSONArray response) {
            try {
                LinkedList<NotificationItem> mNotificationItemList = new LinkedList<NotificationItem>();
                int count = response == null ? 0 : response.length();
                JSONObject mData;
                for (int i = 0; i < count; i++) {
                    mData = (JSONObject) (response.get(i));
                    String msg = mData.getString("msg");
                    int action = mData.getInt("action");
                    String actionUrl = mData.getString("actionUrl");
                    String id = mData.getString("id");
                    String readFlg = mData.getString("readFlg");
                    String bookId = mData.getString("bookId");
                    String bookName = mData.getString("bookName");
                    NotificationItem mNoticeItem = new NotificationItem(
                            bookName, msg, action, actionUrl);
                    mNotificationItemList.addLast(mNoticeItem);
                }

                if (mNotificationItemList.size() > 0)
                    CartoonFloatMessages.getInstance().addNotices(2,
                            mNotificationItemList);
            } catch (Exception e) {

            }

        }

        /**
         * Turns "SysAdvice" entries into category-1 items. When the title is missing or empty, msg
         * becomes the title and the body is empty. A missing required key drops the whole batch.
         */
        private void parseSysAdvice(JSONArray response) {
            try {
                int count = response == null ? 0 : response.length();
                LinkedList<NotificationItem> mNotificationItemList = new LinkedList<NotificationItem>();
                JSONObject mData;
                for (int i = 0; i < count; i++) {
                    mData = (JSONObject) (response.get(i));
                    String msg = mData.getString("msg");
                    String title = "";
                    if (mData.has("title"))
                        title = mData.getString("title");
                    int action = mData.getInt("action");
                    String actionUrl = mData.getString("actionUrl");
                    String id = mData.getString("id");
                    String readFlg = mData.getString("readFlg");
                    NotificationItem mNoticeItem;
                    if (title == null || title.equals(""))
                        mNoticeItem = new NotificationItem(msg, "", action,
                                actionUrl);
                    else
                        mNoticeItem = new NotificationItem(title, msg, action,
                                actionUrl);
                    mNotificationItemList.addLast(mNoticeItem);
                }
                if (mNotificationItemList.size() > 0)
                    CartoonFloatMessages.getInstance().addNotices(1,
                            mNotificationItemList);
            } catch (Exception e) {

            }
        }

        /**
         * Same parsing as parseSysAdvice, but stores the items in category 3, which executeNotice
         * shows first with ID 3.
         */
        private void parseOperating(JSONArray response) {
            try {
                LinkedList<NotificationItem> mNotificationItemList = new LinkedList<NotificationItem>();
                int count = response == null ? 0 : response.length();
                JSONObject mData;
                for (int i = 0; i < count; i++) {
                    mData = (JSONObject) (response.get(i));
                    String msg = mData.getString("msg");
                    int action = mData.getInt("action");
                    String actionUrl = mData.getString("actionUrl");
                    String id = mData.getString("id");
                    String readFlg = mData.getString("readFlg");
                    String title = "";
                    if (mData.has("title"))
                        title = mData.getString("title");
                    NotificationItem mNoticeItem;
                    if (title == null || title.equals(""))
                        mNoticeItem = new NotificationItem(msg, "", action,
                                actionUrl);
                    else
                        mNoticeItem = new NotificationItem(title, msg, action,
                                actionUrl);
                    mNotificationItemList.addLast(mNoticeItem);
                }

                if (mNotificationItemList.size() > 0) {
                    CartoonFloatMessages.getInstance().addNotices(3, mNotificationItemList);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Turns AppDown or AppPage entries into category-1 items with actions 7 and 6, packing the
         * extra fields into mOther as JSON for showNotification. Items are added one by one, so
         * items before a failing entry stay stored.
         */
        private void parseAppItems(JSONArray response, String type) {
            int count = response == null ? 0 : response.length();
            try {

                if (type.equalsIgnoreCase("AppDown")) {
                    // 软件下载项
                    for (int i = 0; i < count; i++) {
                        JSONObject mData = (JSONObject) (response.get(i));
                        String msg = mData.getString("msg");
                        String fileName = mData.getString("fileName");
                        String actionUrl = mData.getString("actionUrl");
                        String packageName = mData.getString("packageName");
                        String showName = mData.optString("showName", "");
                        String appId = mData.optString("id", "");
                        String apkSize = mData.optString("apkSize", "");
                        String iconURL = mData.optString("iconURL", "");

                        String title = mData.has("title") ? mData
                                .getString("title") : "";

                        // These key names must match the ones read back in showNotification's
                        // action-7 branch.
                        JSONObject mOtherValue = new JSONObject();
                        mOtherValue.put("PackageName", packageName);
                        mOtherValue.put("FileName", fileName);
                        mOtherValue.put("ShowName", showName);
                        mOtherValue.put("IconURL", iconURL);
                        mOtherValue.put("ApkSize", apkSize);
                        mOtherValue.put("Url", actionUrl);
                        mOtherValue.put("AppId", appId);


                        NotificationItem mNoticeItem = new NotificationItem(
                                title, msg, 7,
                                "local://SoftDown");
                        //有自定义的包名
                        mNoticeItem.mOther = mOtherValue.toString();
                        CartoonFloatMessages.getInstance().addNotice(1,
                                mNoticeItem);
                    }
                } else if (type.equalsIgnoreCase("AppPage")) {
                    // 软件单点项
                    for (int i = 0; i < count; i++) {
                        JSONObject mData = (JSONObject) (response.get(i));
                        String msg = mData.getString("msg");
                        String actionUrl = mData.getString("actionUrl");
                        String title = mData.has("title") ? mData
                                .getString("title") : "";
                        JSONObject mSoftPageValue = new JSONObject();
                        mSoftPageValue.put("Url", actionUrl);
                        NotificationItem mNoticeItem = new NotificationItem(
                                title, msg, 6,
                                "local://SoftPage");
                        mNoticeItem.mOther = mSoftPageValue.toString();
                        CartoonFloatMessages.getInstance().addNotice(1,
                                mNoticeItem);
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Clears pending tasks, then ignores an empty body. Otherwise it drops cached notices,
         * stores a new random threshold and stamps today's date, so shouldFetchToday stays closed
         * until a later day. A non-ok status resets the date to 0 so the gate can reopen after the
         * threshold. A parse exception leaves the date stamped.
         */
        private void parseResponse(String response) {
            pendingTasks.clear();
            if (response == null || response.equals(""))
                return;
            CartoonFloatMessages.getInstance().clearNotices();
            int itimeRand = pickRandomTime();
            SPHelperTemp.getInstance().setInt(randDateKey, itimeRand);
            SPHelperTemp.getInstance().setInt(dateKey, Util.getCurrDate());
            try {
                JSONObject mRootData = new JSONObject(response);
                String status = mRootData.getString("status");
                if (status.equalsIgnoreCase("ok")) {
                    JSONObject mData4Service = mRootData
                            .getJSONObject("data");
                    // NextLoginTime is reset to 0 before being read, so a response without it
                    // removes any earlier wait.
                    CartoonFloatMessages.getInstance().setNextLoginTime(0);
                    if (mData4Service.has("NextLoginTime")) {
                        CartoonFloatMessages.getInstance().setNextLoginTime(
                                mData4Service.getInt("NextLoginTime"));
                    }

                    if (mData4Service.has("SysAdvice")) {
                        JSONArray mSysAdvice = mData4Service
                                .getJSONArray("SysAdvice");
                        parseSysAdvice(mSysAdvice);
                    }
                    if (mData4Service.has("Person")) {
                        JSONArray mPersonArray = mData4Service
                                .getJSONArray("Person");
                        parsePerson(mPersonArray);
                    }
                    if (mData4Service.has("Operating")) {
                        JSONArray mOperatingArray = mData4Service
                                .getJSONArray("Operating");
                        parseOperating(mOperatingArray);
                    }
                    if (mData4Service.has("AppDown")) {
                        JSONArray mAppDownArray = mData4Service.optJSONArray("AppDown");
                        parseAppItems(mAppDownArray, "AppDown");
                    }
                    if (mData4Service.has("AppPage")) {
                        JSONArray mAppPageArray = mData4Service.optJSONArray("AppPage");
                        parseAppItems(mAppPageArray, "AppPage");
                    }
                } else {
                    SPHelperTemp.getInstance().setInt(dateKey, 0);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Starts the thread; a NoticeFetcher can be started only once, so each fetch needs a new
         * instance.
         */
        public void startFetch() {
            this.start();
        }

        @Override
        public void run() {
            String url = (URL.URL_SERVICE_NOTICE);
            // The package parameter is appended empty when there is no context.
            String pkgName = context == null ? "" : context.getPackageName();
            if (pkgName != null) {
                url += "&package=" + pkgName;
            } else {
                url += "&package=";
            }
            HttpChannel channel = new HttpChannel();
            channel.setHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpEvent event, int what, Object msg) {
                    switch (what) {
                        // Only event code 5 is treated as a delivered response, with msg cast to
                        // the body String; every other event is ignored, so the date and threshold
                        // are not updated.
                        case 5:
                            parseResponse((String) msg);
                            break;
                        default:
                            break;
                    }
                }
            });
            channel.requestUrl(URL.appendURLParam(url));
        }

    }

    /**
     * Converts a time of day to milliseconds since midnight; for example, 3:30 gives 10,800,000 +
     * 1,800,000 = 12,600,000. Values stay below 86,400,000, so int does not overflow.
     */
    private int toMillis(int hours, int minute) {
        return hours * 60 * 60 * 1000 + minute * 60 * 1000;
    }
}
