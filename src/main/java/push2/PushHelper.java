/*
 * Static helpers sit between the push SDK callbacks and the app's push handling. They decide
 * whether a push may be shown (global switch, daytime window, daily quota), parse plain or
 * Base64-plus-DES payloads into PushItem objects, and route each item to PushActionHandler by its
 * action code. They also store subscription tags and unsubscribe lists as JSON strings in
 * SPHelper. The Yunba client id is kept both in SPHelper and in a backup file under
 * PATH.getBackupDir(), so loadYunbaCid can restore one copy from the other.
 */
package push2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    public static final String TIME_REQ_KEY = "PUSH_TIME_REQ";
    public static final String CID_KEY = "PUSH_CID_KEY";
    public static final String USER_KEY = "PUSH_USER_KEY";
    public static final String PARAM_P2 = "PUSH_P2";
    public static final String PARAM_P3 = "PUSH_P3";
    public static final String SILENT_TIME_KEY = "PUSH_SILENT_TIME";  // 静默期
    public static final String REFRESH = "refresh";  // 重新拉取
    public static final String REFRESH_PULL_KEY = "push_refresh_pull";
    public static final String NUM_MAX_DAY_KEY = "push_num_max_day";  // 今天已推送次数
    public static final int MAX_PUSH_PER_DAY = 8;  // 每天允许最多推送次数
    public static final String YUNBA_P2_KEY = "PUSH_YUNBA_P2";
    public static final String YUNBA_CID_KEY = "PUSH_YUNBA_CID_KEY";
    public static final String YUNBA_USER_KEY = "PUSH_YUNBA_USER_KEY";
    public static final String YUNBA_P3_KEY = "PUSH_YUNBA_P3";
    public static final int PID_THREE = 3;
    public static final String APP_NAME = "iReader";
    public static final int VALUE_ELEVEN = 11;
    public static final String BU_REMOVE_PF_KEY = "PUSH_BU_REMOVE_PF";
    public static final int STATUS_ONE = 1;
    public static final int ERROR_CODE = -1000;
    public static final int VALUE_EIGHT = 8;
    public static final String BU_NUM_PF_KEY = "PUSH_BU_NUM_PF";
    public static final String YUNBA_GETCID_ACTION = "io.yunba.android.GETCID";
    public static final String YUNBA_CID_PREF = "yunba_cid";
    public static final String REMOVE_ACTION = "com.torbedor.iReader.push.remove";
    public static final int ONE_VALUE = 1;

    /**
     * Created on the first formatTime call and reused by every later call.
     */
    public static SimpleDateFormat timeFormat = null;

    /**
     * 判断是否开启推送
     *
     * @return
     */
    public static boolean isPushEnabled() {
        // Reads mEnablePush from the general config held by ConfigMgr on each call, with no
        // caching, so a changed setting takes effect at once.
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }

    /**
     * 是否在推送时间以内
     * 有效时段为：早8点-晚22点。
     *
     * @return
     */
    public static boolean isWithinPushHours() {
        try {
            // Uses the device's default time zone; HOUR_OF_DAY runs from 0 to 23.
            Calendar calendar = Calendar.getInstance();
            int currentHours = calendar.get(Calendar.HOUR_OF_DAY);

            // 静默期：22点到早8点
            boolean isWorkTime = true;
            // Hours 22 and 23 land here, e.g. 22:30 gives 22, which is not work time.
            if (currentHours >= 22 && currentHours <= 24) {
                isWorkTime = false;
            }

            // E.g. 07:59 gives 7 and is blocked, while 08:00 gives 8 and passes both checks.
            if (currentHours >= 0 && currentHours < 8) {
                isWorkTime = false;
            }

            return isWorkTime;
        } catch (Exception e) {
            LOG.e(e);
        }
        // If reading the clock fails, the push is allowed rather than blocked.
        return true;
    }

    /**
     * 判断当天推送是否超标，每天不能推送超过8条
     *
     * @return
     */
    public static boolean checkDailyPushLimit() {
        // Checking also uses up a slot: every call that returns true writes the incremented count
        // back, so it must be called once per push that is really shown.
        try {
            // NUM_MAX_DAY_KEY = 'push_num_max_day'
            String numMaxDay = SPHelperTemp.getInstance().getString(NUM_MAX_DAY_KEY, "");
            int currDate = Util.getCurrDate();  // 获取当前日期
            if (TextUtils.isEmpty(numMaxDay)) {
                numMaxDay = "" + currDate + "-" + 1;  // push 次数
                SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numMaxDay);
            } else {
                String[] valueArray = numMaxDay.split("-");
                int lastDate = Integer.valueOf(valueArray[0]);
                int num = Integer.valueOf(valueArray[1]);
                // Example: a stored count of 7 for today is rewritten as 8 and true is returned.
                // The next call sees 8, which is not below MAX_PUSH_PER_DAY, so it returns false
                // without writing.
                if (currDate == lastDate) {
                    if (num < MAX_PUSH_PER_DAY) {
                        numMaxDay = "" + currDate + "-" + (num + 1);  // 每次在次数上 + 1
                        SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numMaxDay);
                    } else {
                        return false;
                    }
                } else {
                    // On a new day, or the first time, the count restarts at 1, and this call
                    // counts as that first push.
                    numMaxDay = "" + currDate + "-" + 1;  // push 次数
                    SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numMaxDay);
                }
            }
            return true;
        } catch (Exception e) {
            // A malformed stored value (no "-" or a non-number) throws here and is only logged.
            // The push is then allowed, and the bad value stays stored, so every later call takes
            // this path.
            LOG.e(e);
        }
        return true;
    }

    /**
     * 解析json，获取url
     *
     * @param json
     * @return
     */
    public static String parseJsonUrl(String json) {
        // Returns "" for empty input, for text that is not JSON, or for a missing url field.
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        String url = "";
        try {
            JSONObject data = new JSONObject(json);
            url = data.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return url;
    }

    /**
     * 把json字符串转化成 pushItem
     *
     * @param content
     * @return
     */
    public static PushItem parsePushItem(String content, String mPushExtralStr, boolean encrypt) {
        // With encrypt true, content is Base64 text whose decoded bytes are decrypted by
        // Util.desDecrypt with a fixed key literal and then parsed as JSON. With encrypt false,
        // content is parsed directly.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            JSONObject data = null;
            if (encrypt) {
                byte[] originalData = BASE64.decode(content);
                byte[] decryptData = Util.desDecrypt(originalData, "<push_des_key>");
                // Decodes the decrypted bytes with the platform's default charset.
                String strDecryptData = new String(decryptData);

                LOG.I("UmengPushAgent.PushUmengClickHandler", "解密后数据:" + strDecryptData);

                LOG.I("dalongTest", "call stack : " + Log.getStackTraceString(new Throwable()));
                LOG.I("dalongTest", "processName " + APP.getProcessName());
                data = new JSONObject(strDecryptData);
            } else {
                LOG.E("UmengPushAgent.PushUmengClickHandler", "原始的数据:" + content);
                data = new JSONObject(content);
            }

            PushItem item = new PushItem();
            // Payload fields map as follows: id to the ID, msg to the content, url to the icon
            // URL, action to the action code and time to the invalid time. Each missing field
            // becomes "".
            item.mPushID = data.optString("id", "");
            item.mPushTitle = data.optString("title", "");
            item.mPushContent = data.optString("msg", "");
            item.mPushIconURL = data.optString("url", "");
            item.mPushAction = data.optString("action", "");
            item.mPushInvaidTime = data.optString("time", "");

            // show defaults to "3" when absent.
            String shouldShow = data.optString("show", "3");
            String pushMsgType = data.optString("type", "");

            if (TextUtils.isEmpty(pushMsgType)) {
                //  暂无处理
            }
            // A non-numeric show value throws NumberFormatException, which the catch below turns
            // into a null result for the whole item.
            item.mPushNet = Integer.valueOf(shouldShow);

            JSONObject styleObj = data.optJSONObject("style");
            JSONObject dataObj = data.optJSONObject("data");

            // Called even when type is "" or style is absent, in which case styleObj is null.
            item.setStyle(pushMsgType, styleObj);  // 设置 style 信息

            // When data is absent, mPushData, mShowBadge and mPushCustomData keep the defaults
            // PushItem gives them.
            if (null != dataObj) {
                item.mPushData = dataObj.toString();
                // Only a show_badge of exactly 1 enables the badge; a missing or any other value
                // gives false.
                item.mShowBadge = dataObj.optInt("show_badge", 0) == 1 ? true : false;
                item.mPushCustomData = dataObj.optString("businessJson");  // 自定义数据
            }
            // A null extras string leaves the item's existing field untouched.
            if (mPushExtralStr != null) {
                item.mPushExtralStr = mPushExtralStr;
            }

            return item;
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }

        // Any decode, decrypt or parse failure ends here, so callers must check for null.
        return null;
    }

    /**
     * Success means the status field equals "0". A numeric 0 also passes, since optString converts
     * it to text. Empty input, bad JSON or any other status gives false.
     */
    public static boolean isStatusOk(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            boolean status = false;
            JSONObject data = new JSONObject(json);
            String strStatus = data.optString("status", "");
            if (!TextUtils.isEmpty(strStatus) && strStatus.equalsIgnoreCase("0")) {  // 状态正常
                status = true;
            }
            return status;
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Maps the fixed tag keys t1 to t6 to their current values: two literal strings, two Device
     * fields, the account user name and the Umeng app key. Any other key, including null, returns
     * null.
     */
    public static PushSubInfo getSubInfoByTag(String key) {
        PushSubInfo item = null;
        if ("t1".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = "ireader";
        } else if ("t2".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = "android";
        } else if ("t3".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = Device.SUB_TAG_VALUE;
        } else if ("t4".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = Device.APP_UPDATE_VERSION;
        } else if ("t5".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = Account.getInstance().getUserName();
        } else if ("t6".equals(key)) {
            item = new PushSubInfo();
            item.key = key;
            item.value = getUmengAppKey();
        }

        return item;
    }

    /**
     * Reads the UMENG_APPKEY entry from this package's manifest meta-data. Returns null if the
     * meta-data or the entry is missing or the lookup fails.
     */
    public static String getUmengAppKey() {
        ApplicationInfo ai = null;
        String UMENG_APPKEY = null;
        String packageName = APP.getAppContext().getPackageName();
        try {
            ai = APP.getAppContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // 取出 UMENG_APPKEY
            if (ai != null && ai.metaData != null) {
                UMENG_APPKEY = ai.metaData.getString("UMENG_APPKEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }

        return UMENG_APPKEY;
    }

    public static void saveSubscriptions(ArrayList<PushSubInfo> taglist) {
        // A null or empty list leaves the stored subscriptions unchanged, unlike
        // saveUnsubscribeList, which clears its value in that case.
        if (taglist == null || taglist.size() == 0) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            int index = 0;
            for (Iterator<PushSubInfo> iterator = taglist.iterator(); iterator.hasNext(); ) {
                PushSubInfo tagItem = (PushSubInfo) iterator.next();  //  对应一个 tag 标签项
                JSONObject item = new JSONObject();
                item.put("key", tagItem.key);
                // The value is stored under "yunvalue", the name loadSubscriptions reads back.
                item.put("yunvalue", tagItem.value);
                jsonArray.put(index++, item);
            }

            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            LOG.e(e);
            // Dropping the object on error means a partly built array is never written, so the
            // previous stored value survives.
            jsonObject = null;
        } catch (Exception e) {
            LOG.e(e);
            jsonObject = null;
        }

        if (jsonObject != null && !TextUtils.isEmpty(jsonObject.toString())) {
            SPHelper.getInstance().setString("yunba_Subinfo", jsonObject.toString());
        }
    }

    /**
     * An empty cid is ignored, so this never erases either copy; clearYunbaCid does that.
     */
    public static void saveYunbaCid(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            // The literal equals YUNBA_CID_KEY, the key that loadYunbaCid and clearYunbaCid also
            // use.
            SPHelper.getInstance().setString("PUSH_YUNBA_CID_KEY", cid);
            writeYunbaDeviceId(cid);
        }
    }

    public static void writeYunbaDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        String path = PATH.getBackupDir() + ".yunba_device_id";  // 备份文件路径

        File file = new File(path);
        BufferedWriter bw = null;
        try {
            // FileWriter truncates any existing backup, so the file always holds the latest id
            // only. I/O errors are logged and otherwise ignored.
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(deviceId);
            bw.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    public static  ArrayList<PushSubInfo>  loadSubscriptions() {
        // Always returns a list, never null. The list is empty when nothing is stored, the JSON is
        // bad or the data array is empty.
        ArrayList<PushSubInfo> taglist = new ArrayList<PushSubInfo>();
        String subinfo = SPHelper.getInstance().getString("yunba_Subinfo", "");
        if (TextUtils.isEmpty(subinfo)) {
            return taglist;
        }

        try {
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            jsonObject = new JSONObject(subinfo);
            jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray == null || jsonArray.length() == 0) {
                return taglist;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object == null) {
                        // Entries that are not JSON objects are skipped. Missing key or yunvalue
                        // fields become "" rather than being skipped.
                        continue;
                    }

                    PushSubInfo items = new PushSubInfo();
                    items.key = object.optString("key", "");
                    items.value = object.optString("yunvalue", "");
                    taglist.add(items);
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
        }

        return taglist;  // 返回订阅列表
    }

    /**
     * The backup file is read first. Its lines are joined without separators, so the single line
     * written by writeYunbaDeviceId comes back unchanged.
     */
    public static String loadYunbaCid() {
        String cid = "";
        String path = PATH.getBackupDir() + ".yunba_device_id";
        File file = new File(path);

        if (file.exists()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);
                String temp = null;
                while ((temp = bufferedReader.readLine()) != null) {
                    cid += temp;
                }
            } catch (FileNotFoundException e) {
                LOG.e(e);
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                FILE.close(fileReader);
                FILE.close(bufferedReader);
            }
        }

        // If the file is missing, empty or unreadable, the SPHelper copy is used and written back
        // to the file. Since writeYunbaDeviceId ignores "", nothing is written when both copies
        // are empty, and "" is returned.
        if (TextUtils.isEmpty(cid)) {
            cid = SPHelper.getInstance().getString("PUSH_YUNBA_CID_KEY", "");  // 没有则从 SP 中获取
            writeYunbaDeviceId(cid);
        }

        return cid;
    }

    /**
     * 解析url
     */
    public static String parseUrlFromJson(String json) {
        // Gives the same result as parseJsonUrl, but errors that are not JSONException are dropped
        // without logging.
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        String url = "";
        try {
            JSONObject data = new JSONObject(json);
            url = data.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
        }

        return url;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long time) {
        try {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm");
            }

            return timeFormat.format(time);
        } catch (Exception e) {
            LOG.e(e);
        }

        return "";
    }

    public static void handlePushMessage(String content, String extral) {
        // Always parses as an encrypted payload. A null item (bad payload) is dropped without any
        // action.
        PushItem item = parsePushItem(content, extral, true);

        Context ctx = APP.getAppContext();

        if (item != null) {
            try {
                // Action codes are compared as strings. Code 7 only stores mPushData under
                // REFRESH_PULL_KEY and shows nothing. Codes 2, 8 and 9 go to their dedicated
                // handlers. Any other code, including "", falls through to showBookPush.
                // mPushAction comes from optString with a "" default, so equals is never called on
                // null.
                if (item.mPushAction.equals(String.valueOf(7))) {
                    SPHelperTemp.getInstance().setString(REFRESH_PULL_KEY, item.mPushData);
                } else if (item.mPushAction.equals(String.valueOf(2))) {
                    PushActionHandler.getInstance().openUrl(ctx, item);
                } else if (item.mPushAction.equals(String.valueOf(8))) {
                    PushActionHandler.getInstance().handleCustomPush(ctx, item);
                } else if (item.mPushAction.equals(String.valueOf(9))) {
                    PushActionHandler.getInstance().handleCustomListPush(ctx, item);
                } else {
                    PushActionHandler.getInstance().showBookPush(ctx, item);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void handleVendorPushMessage(Context context, String content, String extral) {
        // Uses the same encrypted parse as handlePushMessage, but hands every item to
        // handleVendorPush with the caller's context, whatever its action code.
        PushItem item = parsePushItem(content, extral, true);
        if (item != null) {
            try {
                LOG.I("UmengPushAgent.PushUmengClickHandler", "handleVendorPushMessage pushItem: " + item.toString());
                PushActionHandler.getInstance().handleVendorPush(context, item);
            } catch (Exception e) {
                LOG.E("UmengPushAgent.PushUmengClickHandler", "handleVendorPushMessage发生错误:" + e.getMessage());
                LOG.e(e);
            }
        }
    }

    /**
     * 构建默认的订阅标签列表（t1-t6，值为空）
     *
     * @return
     */
    public static ArrayList<PushSubInfo> buildTestSubscriptions() {
        ArrayList<PushSubInfo> taglist = new ArrayList<PushSubInfo>();

        PushSubInfo item = new PushSubInfo();
        item.key = "t1";
        item.value = "";
        taglist.add(item);

        PushSubInfo item1 = new PushSubInfo();
        item1.key = "t2";
        item1.value = "";
        taglist.add(item1);

        PushSubInfo item2 = new PushSubInfo();
        item2.key = "t3";
        item2.value = "";
        taglist.add(item2);

        PushSubInfo item3 = new PushSubInfo();
        item3.key = "t4";
        item3.value = "";
        taglist.add(item3);

        PushSubInfo item4 = new PushSubInfo();
        item4.key = "t5";
        item4.value = "";
        taglist.add(item4);

        PushSubInfo item5 = new PushSubInfo();
        item5.key = "t6";
        item5.value = "";
        taglist.add(item5);
        return taglist;
    }

    public static void saveUnsubscribeList(ArrayList<String> taglist) {

        // A null or empty list clears the stored value to "", so loadUnsubscribeList then returns
        // an empty list.
        if (taglist == null || taglist.size() == 0) {
            SPHelper.getInstance().setString("yunba_unSubinfo", "");
            return;
        }

        JSONObject jsonDataObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            int count = 0;
            for (Iterator iterator = taglist.iterator(); iterator.hasNext(); ) {
                String str = (String) iterator.next();
                JSONObject item = new JSONObject();
                // Each tag is wrapped as {"value": tag}, the shape loadUnsubscribeList reads.
                item.put("value", str);
                jsonArray.put(count++, item);
            }

            jsonDataObject.put("data", jsonArray);
        } catch (JSONException e) {
            LOG.e(e);
            // On error nothing is written, and the previously stored list remains.
            jsonDataObject = null;
        } catch (Exception e) {
            LOG.e(e);
            jsonDataObject = null;
        }

        if (jsonDataObject != null) {
            LOG.E("dalongTest", "jsonDataObject.toString():" + jsonDataObject.toString());
            SPHelper.getInstance().setString("yunba_unSubinfo", jsonDataObject.toString());
        }
    }

    public static ArrayList<String> loadUnsubscribeList() {
        ArrayList<String> taglist = new ArrayList<String>();
        String unsubinfo = SPHelper.getInstance().getString("yunba_unSubinfo", "");
        if (TextUtils.isEmpty(unsubinfo)) {
            return taglist;
        }

        try {
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            jsonObject = new JSONObject(unsubinfo);
            jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray == null || jsonArray.length() == 0) {
                return taglist;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }

                    // Empty tags are dropped, so an "" saved by saveUnsubscribeList does not come
                    // back.
                    String tag = object.optString("value", "");
                    if (!TextUtils.isEmpty(tag)) {
                        taglist.add(tag);
                    }
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
        }

        return taglist;
    }

    /**
     * Removes both the backup file and the SPHelper copy, so loadYunbaCid returns "" afterwards.
     */
    public static void clearYunbaCid() {
        String path = PATH.getBackupDir() + ".yunba_device_id";
        File file = new File(path);
        if (file.exists()) {
            FILE.delete(path);
        }

        SPHelper.getInstance().setString(YUNBA_CID_KEY, "");
    }

    /**
     * @param aid
     * @param cid
     * @param pf
     * @return 拼接"aid cid pf pid" 后的绑定url
     */
    public static String buildCidBindUrl(String aid, String cid, int pf) {
        // Example: aid "a1", cid "c9" and pf 2 give PUSH_CID_BIND_URL +
        // "?aid=a1&cid=c9&pf=2&pid=3". Values are appended as given, and pid is always 3.
        int pid = 3;
        StringBuilder builder = new StringBuilder();
        builder.append(URL.PUSH_CID_BIND_URL);
        builder.append("?");
        builder.append("aid=");
        builder.append(aid);
        builder.append("&");
        builder.append("cid=");
        builder.append(cid);
        builder.append("&");
        builder.append("pf=");
        builder.append(pf);
        builder.append("&");
        builder.append("pid=");
        builder.append(pid);
        String pushUrl = builder.toString();

        return pushUrl;
    }

    /**
     * 判断是否需要将bage显示
     *
     * @param pushItem 推送信息
     * @return ture to show bage
     */
    public static boolean isShowBadge(PushItem pushItem) {
        // A null item counts as no badge.
        if (pushItem == null || !pushItem.mShowBadge) {
            return false;
        }
        return true;
    }

}
