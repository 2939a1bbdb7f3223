/*
 * Acts as the app-side client of an external push service: each request becomes an explicit Intent
 * that is started on a service package found at run time, or bound for pausePush. Requests pass a
 * precondition check, then sendRequest or sendCommand, then buildIntent. buildIntent attaches the
 * stored key, secret, register id, version info and any report fields. State set by init,
 * reportCommand and setAccount (context, key, secret, callback, register id) is shared by all
 * later calls, so most requests fail until a context and, for many, a register id exist. Failures
 * are either logged or reported to the stored PushCallback with code -2, and static helpers
 * resolve and cache the target package and action and forward reports without an instance.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import message.AppHandler;
import message.MessageHandler;
import message.NotificationHandler;
import message.ServiceHandler;

import command.CommandHandler;
import command.ConnectivityHandler;
import command.ScheduleHandler;
import command.StatisticsHandler;

import model.ListConverter;
import model.MessageInfo;
import model.PushMessage;
import model.StatisticEvent;

import mcs.util.Logger2;
import mcs.util.PackageUtils;
import mcs.util.StatisticSender2;

import callback.PushCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送管理类:包含注册，注销，查询push状态等功能
 */
public class PushManager implements PushApi {

    /**
     * ACTION_REGISTER is the event name that reportCommand records through reportStatisticEvent
     * before it checks push support.
     */
    public static final String ACTION_REGISTER="push_register";
    public static final String ACTION_TRANSMIT="push_transmit";
    public static final String ACTION_SHOW="push_show";
    public static final String ACTION_NO_SHOW="push_no_show";
    public static final String ACTION_CLICK="push_click";
    public static final String ACTION_READ_MESSAGE="push_read_message";
    public static final String APP_BLACK_LIST ="app_black_list";
    public static final String ACTION_EXCEPTION="push_exception";
    public static final String ACTION_REVOKE="push_revoke";
    public static final String ACTION_DELETE="push_delete";
    public static final String ACTION_REVOKE_DELETE="push_revoke_delete";
    public static final String ACTION_ADD_NO_DISTURBING="add_message_no_disturbing";
    public static final String ACTION_ADD_TOP="add_message_top";
    public static final String ACTION_IMSI_NOT_EXIST="imsi_not_exist";
    public static final String ACTION_MESSAGE_REPEAT="message_repeat";

    /**
     * Used as the action only when findReceiverPackage found a qualifying service;
     * findReceiverPackage also uses it to query installed services.
     */
    public static final String ACTION_RECEIVE_SDK_MESSAGE="com.mcs.action.RECEIVE_SDK_MESSAGE";
    public final static String KEY_TYPE = "type";
    public final static String KEY_EVENT_ID = "eventID";
    /**
     * Lowest receiver version code that isPushSupported accepts; a receiver at version code 1011
     * is reported as unsupported.
     */
    public static final int MIN_PUSH_VERSION_CODE=1012;
    public final static String KEY_TASK_ID = "taskID";
    public final static String KEY_APP_PACKAGE = "appPackage";
    /**
     * findReceiverPackage searches installed services only at or above this level; below it the
     * default package is used.
     */
    public final static int ANDROID_N_API = Build.VERSION_CODES.N;
    public final static String KEY_GLOBAL_ID = "globalID";
    public final static String KEY_EXTRA = "extra";
    public final static String KEY_MESSAGE_TYPE = "messageType";
    public final static String KEY_MESSAGE_ID = "messageID";
    public final static String KEY_SUPPORT_OPEN_PUSH = "supportOpenPush";
    public final static String KEY_VERSION_NAME = "versionName";
    public final static String KEY_PUSH_SDK_VERSION = "pushSdkVersion";
    public final static String KEY_VERSION_CODE = "versionCode";
    public static final int ANDROID_M_API = 23;
    /**
     * Upper bound for startMin and endMin in reportPushTimeResult, so valid minutes run from 0 to
     * 59.
     */
    public static final int MAX_MINUTE = 59;
    /**
     * Set together with cachedPushPackage by getReceiverPackage: true when a qualifying service
     * was found, false when the decoded default package is used. getPushAction reads it to pick
     * the action string.
     */
    public static boolean foundReceiverService=false;

    /**
     * 请求成功
     */
    public static final int CODE_SUCCESS = 1000;
    /**
     * Null until the first getReceiverPackage call. It then holds the resolved or default package,
     * and nothing in this class resets it, so a service installed later is not picked up by this
     * process.
     */
    public static String cachedPushPackage=null;
    /**
     * Converted by PackageUtils.intsToString into the fallback receiver package when no qualifying
     * service is found.
     */
    public static final int[] defaultPackageCodes={99,111,109,46,99,111,108,111,114,111,115,46,109,99,115};
    /**
     * Converted by PackageUtils.intsToString into the action that is used while the fallback
     * package is in use.
     */
    public static final int[] actionCodes={99,111,109,46,99,111,108,111,114,111,115,46,109,99,115, 115, 100, 107, 46, 97, 99, 116, 105, 111, 110, 46, 82, 69, 67, 69, 73, 86, 69, 95, 83, 68, 75, 95, 77, 69, 83, 83, 65, 71, 69};

    /**
     * 上下文
     */
    public Context appContext;

    /**
     * key
     */
    public String appKey;

    /**
     * 密钥
     */
    public String appSecret;

    /**
     * 用来记录callback的回调方法
     */
    public PushCallback pushCallback;


    /**
     * 注册的id
     */
    public String registerId = null;

    /**
     * 锁
     */
    public final Object lock = new Object();

    /**
     * Counts constructed instances so the constructor can refuse a second one; it is read and
     * changed only under the class monitor.
     */
    public static int instanceCount = 0;

    /**
     * Filled in the constructor in a fixed order: app, service, notification. getMessageHandlers
     * returns this same list, so changes made through it are seen here.
     */
    public List<MessageHandler> messageHandlers = new ArrayList<MessageHandler>();
    /**
     * Filled in the constructor in the order connectivity, statistics, schedule, and returned
     * unchanged by getCommandHandlers.
     */
    public List<CommandHandler> commandHandlers=new ArrayList<CommandHandler>();

    /**
     * 构造方法:只允许创建一个实例
     */
    public PushManager() {
        // The check and the increment run under one lock, so two threads cannot both pass the zero
        // check. The count is never decremented here, so once one instance exists every further
        // construction throws.
        synchronized (PushManager.class) {
            if (instanceCount > 0) {
                throw new RuntimeException("PushManager can't create again!");
            }
            instanceCount++;
        }

        // Handlers are registered only after the instance check has succeeded.
        addMessageHandler(new AppHandler());
        addMessageHandler(new ServiceHandler());
        addMessageHandler(new NotificationHandler());
        addCommandHandler(new ConnectivityHandler());
        addCommandHandler(new StatisticsHandler());
        addCommandHandler(new ScheduleHandler());
    }

    /**
     * The connection argument is ignored; construction follows the same single-instance rule as
     * the no-argument constructor.
     */
    public PushManager(McsServiceConnection mcsServiceConnection) {
        this();
    }

    /**
     * Returns the stored application context, which stays null until init or a successful
     * reportCommand sets it.
     */
    public static Context getAppContext(PushManager pushManager) {
        return pushManager.appContext;
    }

    /**
     * Delegates to ManagerHolder for the shared instance.
     */
    public static PushManager getInstance() {
        return ManagerHolder.getInstance();
    }

    /**
     * Null handlers are dropped silently; the add is synchronized on this instance.
     */
    private synchronized void addCommandHandler(CommandHandler pushHandler) {
        if (pushHandler != null)
            commandHandlers.add(pushHandler);
    }

    private synchronized void addMessageHandler(MessageHandler messageHandler) {
        if (messageHandler != null)
            messageHandlers.add(messageHandler);
    }

    public List<MessageHandler> getMessageHandlers() {
        return messageHandlers;
    }

    public List<CommandHandler> getCommandHandlers() {
        return commandHandlers;
    }

    /**
     * Sent as the sdkVersion extra on every intent that buildIntent creates.
     */
    public static String getSdkVersion() {
        return "2.0.2";
    }

    /**
     * The context is checked before the register id, so a caller with neither gets the message
     * asking to call register first.
     */
    private void checkRegistered() {
        checkContext();
        checkRegisterId();
    }

    private void checkContext() {
        if (appContext == null) {
            throw new IllegalArgumentException("please call the register first!");
        }
    }

    private void checkRegisterId() {
        if (registerId == null) {
            throw new IllegalArgumentException("please call the register until get the registerID!");
        }
    }

    /**
     * actionResid goes into the type extra and message into params. appContext must be non-null,
     * which callers ensure through checkContext or checkRegistered. registerId may still be null
     * on paths that check only the context, such as register and unRegister, and is then sent as
     * null.
     */
    private Intent buildIntent(int actionResid, String message, JSONObject clickReport) {
        Intent intent = new Intent();
        intent.setAction(getPushAction(appContext));
        intent.setPackage(getReceiverPackage(appContext));
        intent.putExtra(KEY_TYPE, actionResid);
        // Version name and code are added first, so a clickReport holding versionName or
        // versionCode replaces them; putOpt skips null values.
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(KEY_VERSION_NAME, PackageUtils.getVersionName(appContext, appContext.getPackageName()));
            extra.putOpt(KEY_VERSION_CODE, PackageUtils.getVersionCode(appContext, appContext.getPackageName()));
            if (clickReport != null) {
                Iterator<String> keys = clickReport.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extra.putOpt(key, clickReport.get(key));
                }
            }
        } catch (Exception e) {
            // 附加信息失败时仍然发送已有部分
        } finally {
            intent.putExtra(KEY_EXTRA, extra.toString());
        }
        // These extras are set after the try block, so they do not depend on whether building the
        // extra JSON succeeded.
        intent.putExtra("params", message);
        intent.putExtra(KEY_APP_PACKAGE, appContext.getPackageName());
        intent.putExtra("appKey", appKey);
        intent.putExtra("appSecret", appSecret);
        intent.putExtra("registerID", registerId);
        intent.putExtra("sdkVersion", getSdkVersion());
        return intent;
    }

    /**
     * 设置参数后发起注销
     */
    public void init(Context appContext, String appKey, String appSecret, JSONObject clickReport, final PushCallback pushCallback) {

        // Stores the credentials, application context and callback, then sends the unregister
        // request through reportUnregisterResult, where the newly stored context lets checkContext
        // pass. A null appContext throws from init itself, before the callback is stored.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appContext = appContext.getApplicationContext();
        this.pushCallback = pushCallback;
        reportUnregisterResult(clickReport);
    }

    /**
     * 开始注册
     */
    @Override
    public void initPush(Context appContext, String appKey, String appSecret, PushCallback pushCallback) {

        // Forwards with no report data, so registration goes through reportCommand with its
        // support check and statistic event.
        reportCommand(appContext, appKey, appSecret, null, pushCallback);
    }

    /**
     * Replaces only the stored key and secret; the next intent that is built carries the new
     * values.
     */
    public void setAppKeyAndSecret(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * 获取发送给push服务的action
     */
    public static String getPushAction(Context context) {
        // Resolves the package first because foundReceiverService only means something after
        // getReceiverPackage has run; without this step a first call would always return the
        // decoded action.
        if(cachedPushPackage==null){
            getReceiverPackage(context);
        }
        if(foundReceiverService){
            return ACTION_RECEIVE_SDK_MESSAGE;
        }
        return PackageUtils.intsToString(actionCodes);
    }

    /**
     * Resolution runs once per process: the first call searches, and later calls return the cached
     * value, including the default when nothing was found. Example: with no qualifying service,
     * cachedPushPackage becomes the decoded default and foundReceiverService false, so
     * getPushAction also returns the decoded action.
     */
    public static String getReceiverPackage(Context context) {
        if (cachedPushPackage == null) {
            String aPackage = findReceiverPackage(context);
            if(aPackage==null){
                cachedPushPackage=PackageUtils.intsToString(defaultPackageCodes);
                foundReceiverService=false;
            }else{
                cachedPushPackage=aPackage;
                foundReceiverService=true;
            }
        }
        return cachedPushPackage;
    }

    /**
     * 只接受系统应用或与系统同uid的服务
     * @param context
     * @return 接收服务所在的包名,没有找到返回null
     */
    public static String findReceiverPackage(Context context) {
        // Matching services are taken in the order the package manager returns them, and the first
        // one that passes the check wins.
        Intent mIntent = new Intent(ACTION_RECEIVE_SDK_MESSAGE);
        List<ResolveInfo> infoList = context.getPackageManager().queryIntentServices(mIntent, 8192);
        // Below this level the loop is skipped and null is returned, which makes
        // getReceiverPackage fall back to the default package.
        if (Build.VERSION.SDK_INT >= ANDROID_N_API) {
            for (ResolveInfo info : infoList) {
                String toFindPackage=info.serviceInfo.packageName;
                try {
                    // A package qualifies when its application has FLAG_SYSTEM set or its uid
                    // equals the uid of the package named android; either one is enough. Only
                    // NameNotFoundException is skipped, and other exceptions go to the caller.
                    boolean isSystem =(context.getPackageManager().getApplicationInfo(toFindPackage, 0).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                    boolean isSystemUid=context.getPackageManager().getPackageUid(info.serviceInfo.packageName,0)==context.getPackageManager().getPackageUid("android",0);
                    if(isSystem||isSystemUid) {
                        return toFindPackage;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 包不存在时跳过
                }
            }
        }

        return null;
    }

    /**
     * Binds instead of starting, with an empty params string and no report data. The
     * McsServiceConnection receives this manager and the built intent, and BIND_AUTO_CREATE starts
     * the service if it is not running.
     */
    public void bindPushService(int actionId) {
        Intent intent = buildIntent(actionId, "", null);
        appContext.bindService(intent, new McsServiceConnection(this, intent), Context.BIND_AUTO_CREATE);
    }

    private void sendCommand(int actionId, String command, JSONObject clickReport) {
        // Holding lock serializes building and starting intents across threads that share this
        // manager.
        synchronized (lock) {
            Intent intent = buildIntent(actionId, command, clickReport);
            appContext.startService(intent);
        }

    }



    /**
     * 发送请求
     *
     * @param command
     */
    private void sendRequest(int command, JSONObject clickReport) {
        // Requests without a payload send an empty params string, not null.
        sendCommand(command, "", clickReport);
    }

    /**
     * All three checks must pass. Each runs against the resolved or default package, so a device
     * with no qualifying service is checked against the default package.
     */
    public static boolean isPushSupported(Context context) {
        String receiverPackage = getReceiverPackage(context);
        return PackageUtils.isPackageInstalled(context, receiverPackage) && PackageUtils.getVersionCode(context, receiverPackage) >= MIN_PUSH_VERSION_CODE && PackageUtils.isSupportPush(context, receiverPackage, KEY_SUPPORT_OPEN_PUSH);
    }

    @Override
    public void isSupportPush() {
        // Forwards to getNotificationStatus with no report data; a failure there reaches
        // onGetAliases.
        getNotificationStatus(null);
    }

    /**
     * 获取push服务的版本号
     */
    public int getVersionCode() {
        // Needs only a context, not a register id; the version is read from the resolved receiver
        // package.
        checkContext();
        return PackageUtils.getVersionCode(appContext, getReceiverPackage(appContext));

    }

    public String getVersionName() {
        checkContext();
        return PackageUtils.getVersionName(appContext, getReceiverPackage(appContext));
    }


    public void setCallback(PushCallback pushCallback) {
        this.pushCallback = pushCallback;
    }


    public PushCallback getCallback() {
        return pushCallback;
    }


    @Override
    public void closePush() {
        // Forwards to reportPush with no report data, so failures are only logged.
        reportPush(null);
    }

    @Override
    public void openPush() {
        // Forwards to reportMessageShown; failures are only logged.
        reportMessageShown(null);
    }

    @Override
    public void reportSwitch() {
        // Forwards to reportSwitchResult; failures are only logged.
        reportSwitchResult(null);
    }

    @Override
    public void queryNotificationStatus() {
        // Forwards to reportMessageArrived; a failure reaches onGetNotificationStatus.
        reportMessageArrived(null);
    }

    @Override
    public void requestUserAccounts() {
        // Forwards to getUserAccounts; a failure reaches onGetUserAccounts.
        getUserAccounts(null);
    }

    @Override
    public void queryTags() {
        // Forwards to getTags; a failure reaches onGetTags.
        getTags(null);
    }

    @Override
    public void reportCommand(Context context, String appKey, String appSecret, JSONObject clickReport, final PushCallback pushCallback) {
        try {
            if (context == null) {
                throw new IllegalArgumentException("context is null !");
            }

            // The statistic event is sent before the support check, so a registration attempt is
            // recorded even on a device that then fails it.
            StatisticEvent statisticEvent = new StatisticEvent(context.getPackageName(), ACTION_REGISTER, null);
            reportStatisticEvent(context, statisticEvent);
            this.pushCallback = pushCallback;
            if (!isPushSupported(context)) {
                throw new IllegalArgumentException("the phone is not support push!");
            }
            // The callback is stored before the support check, so a failure reaches it. The other
            // fields are assigned only after the check passes; on failure the previous key, secret
            // and context stay in place.
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.appContext = context.getApplicationContext();
            // Uses the newly stored context. A register id is not required here and may still be
            // null in the intent.
            sendRequest(12289, clickReport);
        } catch (Exception e) {
            // Every failure is reported as onRegister(-2, null). When context is null the
            // exception comes before the new callback is stored, so the previously stored
            // callback, if any, receives it.
            if (getCallback() != null) {
                getCallback().onRegister(-2, null);
            }
        }
    }


    /**
     * 获取push状态
     */
    public void getPushStatus() {
        // Needs both a context and a register id; a failure reports onGetPushStatus(-2, 0).
        try {
            checkRegistered();
            sendRequest(12306, null);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onGetPushStatus(-2, 0);
            }
        }
    }


    @Override
    public void resumePush() {
        // Forwards to reportClick, which needs only a context.
        reportClick(null);
    }

    /**
     * 暂停push:绑定push服务
     */
    @Override
    public void pausePush() {
        try {
            checkContext();
            // Binds rather than starts the service. Exceptions, including a missing context, are
            // only logged.
            bindPushService(12313);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }

    @Override
    public void reportTagResult(List<String> tagList, JSONObject clickReports) {
        try {
            checkRegistered();
            // A null or empty list returns without sending and without a callback. The check runs
            // after checkRegistered, so an unregistered caller still gets the error callback.
            if ((tagList == null) || (tagList.size() == 0)) {
                return;
            }
            // The list is flattened by ListConverter.listToString and sent as params with type
            // 12292; failures reach onSetAliases.
            String tags = ListConverter.listToString(tagList);
            sendCommand(12292, tags, clickReports);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onSetAliases(-2, null);
            }
        }
    }

    @Override
    public void reportTagDeleteResult(List<String> tagList, JSONObject clickReports) {

        try {
            checkRegistered();

            // Same empty-list rule as reportTagResult; the list is sent with type 12297, and
            // failures reach onUnsetTags.
            if ((tagList == null) || (tagList.size() == 0)) {
                return;
            }
            String tags = ListConverter.listToString(tagList);
            sendCommand(12297, tags, clickReports);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onUnsetTags(-2, null);
            }
        }
    }

    @Deprecated
    @Override
    public void reportAliasResult(List<String> aliasList, JSONObject clickReports) {

        try {
            checkRegistered();

            // Same empty-list rule; the list is sent with type 12301, and failures reach
            // onSetUserAccounts.
            if ((aliasList == null) || (aliasList.size() == 0)) {
                return;
            }
            String aliases = ListConverter.listToString(aliasList);
            sendCommand(12301, aliases, clickReports);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onSetUserAccounts(-2, null);
            }
        }
    }

    @Override
    public void reportAccountResult(List<String> accountList, JSONObject clickReports) {

        try {
            checkRegistered();

            // Same empty-list rule; the list is sent with type 12303, and failures reach
            // onUnsetUserAccounts.
            if ((accountList == null) || (accountList.size() == 0)) {
                return;
            }

            String accounts = ListConverter.listToString(accountList);
            sendCommand(12303, accounts, clickReports);
        } catch (Exception e) {

            if (getCallback() != null) {
                getCallback().onUnsetUserAccounts(-2, null);
            }
        }
    }

    @Override
    public void reportAccountDeleteResult(List<String> accountList, JSONObject clickReports) {

        try {
            checkRegistered();
            // Same empty-list rule; the list is sent with type 12295, and failures reach
            // onSetTags.
            if ((accountList == null) || (accountList.size() == 0)) {
                return;
            }
            String accounts = ListConverter.listToString(accountList);
            sendCommand(12295, accounts, clickReports);
        } catch (Exception e) {

            if (getCallback() != null) {
                getCallback().onSetTags(-2, null);
            }
        }
    }

    @Deprecated
    @Override
    public void reportAccountAddResult(List<String> accountList, JSONObject clickReports) {

        try {
            checkRegistered();

            // Same empty-list rule; the list is sent with type 12294, and failures reach
            // onUnsetAliases.
            if ((accountList == null) || (accountList.size() == 0)) {
                return;
            }
            String accounts = ListConverter.listToString(accountList);
            sendCommand(12294, accounts, clickReports);
        } catch (Exception e) {

            if (getCallback() != null) {
                getCallback().onUnsetAliases(-2, null);
            }
        }
    }

    @Override
    public void reportAliasAddResult(String accountList, JSONObject clickReports) {
        try {
            checkRegistered();
            // A single value is wrapped in a one-element list, so even a null value passes the
            // empty check in reportAccountAddResult. Registration is checked here and again in
            // that method, whose own failure handler also calls onUnsetAliases.
            List<String> aliasList = new ArrayList<String>();
            aliasList.add(accountList);
            reportAccountAddResult(aliasList, clickReports);
        } catch (Exception e) {

            if (getCallback() != null) {
                getCallback().onUnsetAliases(-2, null);
            }
        }
    }

    @Override
    public void reportAliasDeleteResult(String accountList, JSONObject clickReports) {
        try {
            checkRegistered();
            // Wraps the value the same way and delegates to reportAliasResult, whose failures also
            // reach onSetUserAccounts.
            List<String> aliasList = new ArrayList<String>();
            aliasList.add(accountList);
            reportAliasResult(aliasList, clickReports);
        } catch (Exception e) {

            if (getCallback() != null) {
                getCallback().onSetUserAccounts(-2, null);
            }
        }
    }


    @Override
    public void reportCustomMessage(JSONObject clickReport) {
        try {
            // Needs only a context because no register id exists yet. It sends the same type 12289
            // as reportCommand, but without the support check or the statistic event.
            checkContext();
            sendRequest(12289, clickReport);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onRegister(-2, null);
            }
        }
    }

    @Override
    public void reportRegisterResult(JSONObject clickReport) {
        try {
            checkRegistered();
            // Failures are only logged, and no callback is made.
            sendRequest(12299, clickReport);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }

    /**
     * 注销
     *
     * @param clickReport
     */
    @Override
    public void reportUnregisterResult(JSONObject clickReport) {
        try {
            // Only a context is required, so unregister can be sent while registerId is still
            // null.
            checkContext();
            sendRequest(12290, clickReport);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onUnRegister(-2);
            }
        }
    }

    /**
     * 设置接收消息的时间段
     */
    @Override
    public void reportPushTimeResult(List<Integer> weekDays, int startHour, int startMin, int endHour, int endMin, JSONObject clickReport) {
        try {
            checkRegistered();
            boolean params = true;
            // Every check below runs even after an earlier one fails; params only records whether
            // all of them passed.
            if (weekDays == null || weekDays.size() <= 0) {
                params = false;
            }
            // Each bound is checked on its own. End minutes are compared with start minutes only
            // when both times fall in the same hour, so 9:50 to 10:10 passes.
            if (startHour < 0 || startHour > 23) {
                params = false;
            }
            if (startMin < 0 || startMin > MAX_MINUTE) {
                params = false;
            }
            // An end hour before the start hour fails, so a range such as 22:00 to 6:00 across
            // midnight is rejected.
            if (endHour < startHour || endHour > 23) {
                params = false;
            }
            // Example: 10:30 to 10:15 fails here because the hours match and 15 is below 30.
            if ((endHour == startHour && endMin < startMin) || endMin < 0 || endMin > MAX_MINUTE) {
                params = false;
            }

            if (params) {
                // The payload is a JSON object string sent as params, with weekDays flattened by
                // ListConverter.
                JSONObject object = new JSONObject();
                try {
                    object.put("weekDays", ListConverter.listToString(weekDays));
                    object.put("startHour", startHour);
                    object.put("startMin", startMin);
                    object.put("endHour", endHour);
                    object.put("endMin", endMin);
                    sendCommand(12298, object.toString(), clickReport);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Thrown inside the outer try, so the caller never sees it; the callback gets
                // onSetPushTime(-2) with this message.
                throw new IllegalArgumentException("params are not all right,please check params");
            }
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onSetPushTime(-2, e.getMessage());
            }
        }
    }

    @Override
    public void reportMessageShown(JSONObject clickReport) {
        try {
            checkRegistered();
            // Needs a register id; failures are only logged.
            sendRequest(12308, clickReport);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }


    @Override
    public void reportPush(JSONObject clickReport) {
        try {
            checkRegistered();
            sendRequest(12300, clickReport);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }

    @Override
    public void reportMessageArrived(JSONObject clickReport) {
        try {
            checkRegistered();
            // A failure reports onGetNotificationStatus(-2, 0).
            sendRequest(12309, clickReport);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onGetNotificationStatus(-2, 0);
            }
        }
    }

    @Override
    public void getUserAccounts(JSONObject clickReport) {
        try {
            checkRegistered();
            sendRequest(12302, clickReport);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onGetUserAccounts(-2, null);
            }
        }
    }

    @Override
    public void reportSwitchResult(JSONObject clickReport) {
        try {
            checkRegistered();
            // Needs a register id; failures are only logged.
            sendRequest(12310, clickReport);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }

    @Override
    public void getNotificationStatus(JSONObject clickReport) {
        try {
            checkRegistered();
            sendRequest(12293, clickReport);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onGetAliases(-2, null);
            }
        }
    }


    @Override
    public void reportClick(JSONObject clickReports) {
        try {
            // Needs only a context, not a register id.
            checkContext();
            sendRequest(12311, clickReports);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }


    @Override
    public void reportErrorCode(int errorMessage, JSONObject clickReport) {
        try {
            checkRegistered();
            // The int is sent as its decimal string in params.
            sendCommand(12307, String.valueOf(errorMessage), clickReport);
        } catch (Exception e) {
            Logger2.logThrowable("mcssdk---", e);
        }
    }

    @Override
    public void setNotificationType(int type) {
        // The type value goes out as the params string of type 12307 through reportErrorCode.
        reportErrorCode(type, null);
    }


    /**
     * 注册方法
     */
    @Override
    public void register() {
        // Goes through reportCustomMessage, which needs only a context.
        reportCustomMessage(null);
    }

    /**
     * 取消注册方法
     */
    @Override
    public void unRegister() {
        // Goes through reportUnregisterResult, which needs only a context.
        reportUnregisterResult(null);
    }

    @Override
    public String getRegisterId() {
        return registerId;
    }

    /**
     * 设置注册ID
     *
     * @param account
     */
    @Override
    public void setAccount(String account) {
        // This value becomes the registerID extra on later intents and, when non-null, lets
        // checkRegisterId pass.
        registerId = account;
    }

    @Override
    public void setTags(List<String> tagList) {
        // Sent through reportAccountDeleteResult as type 12295.
        reportAccountDeleteResult(tagList, null);
    }

    @Override
    public void unsetTags(List<String> tagList) {
        // Sent through reportTagDeleteResult as type 12297.
        reportTagDeleteResult(tagList, null);
    }

    @Override
    public void getTags(JSONObject clickReports) {
        try {
            checkRegistered();
            sendRequest(12296, clickReports);
        } catch (Exception e) {
            if (getCallback() != null) {
                getCallback().onGetTags(-2, null);
            }
        }
    }


    @Override
    public void setPushTime(List<Integer> weekDays, int startHour, int startMin, int endHour, int endMin) {
        // Forwards with no report data; validation failures reach onSetPushTime.
        reportPushTimeResult(weekDays, startHour, startMin, endHour, endMin, null);
    }

    @Override
    public void getPushState() {
        // Forwards to reportRegisterResult, where failures are only logged.
        reportRegisterResult(null);
    }

    @Override
    public void setAliases(List<String> value) {
        // Sent through reportTagResult as type 12292.
        reportTagResult(value, null);
    }

    @Override
    public void unsetAliases(List<String> aliasList) {
        // Sent through reportAccountAddResult as type 12294.
        reportAccountAddResult(aliasList, null);
    }

    @Override
    public void setAlias(String alias) {
        // singletonList gives a fixed one-element list, which is sent as type 12292 like
        // setAliases.
        reportTagResult(java.util.Collections.singletonList(alias), null);
    }

    @Override
    public void unsetAlias(String alias) {
        // Goes through reportAliasAddResult and ends as type 12294.
        reportAliasAddResult(alias, null);
    }

    @Override
    public void setAccounts(List<String> accountList) {
        // Sent through reportAliasResult as type 12301.
        reportAliasResult(accountList, null);
    }


    @Override
    public void unsetAccounts(List<String> accountList) {
        // Sent through reportAccountResult as type 12303.
        reportAccountResult(accountList, null);
    }


    /**
     * Static, so no registered instance is needed. It resolves package and action with the
     * caller's context and sends type 12291 with the message's own ids instead of the stored
     * credentials. Any exception, including one from a null pushMessage, is logged and not
     * rethrown.
     */
    public static void reportPushMessage(Context context, PushMessage pushMessage,String eventId) {
        try {
            Intent intent = new Intent();
            intent.setAction(getPushAction(context));
            String receiverPackage = getReceiverPackage(context);
            intent.setPackage(receiverPackage);
            intent.putExtra(KEY_TYPE, 12291);
            intent.putExtra(KEY_TASK_ID, pushMessage.getTaskID());
            intent.putExtra(KEY_APP_PACKAGE, pushMessage.getAppPackage());
            intent.putExtra(KEY_MESSAGE_ID, pushMessage.getMessageID());
            intent.putExtra(KEY_GLOBAL_ID, pushMessage.getGlobalID());
            intent.putExtra(KEY_MESSAGE_TYPE, pushMessage.getMessageType());
            intent.putExtra(KEY_EVENT_ID, eventId);
            context.startService(intent);
        } catch (Exception e) {
            Logger2.logError("statisticMessage--Exception" + e.getMessage());
        }
    }

    public static void reportTaskMessage(Context context, MessageInfo pushMessage,String eventId) {
        try {
            Intent intent = new Intent();
            intent.setAction(getPushAction(context));
            String receiverPackage = getReceiverPackage(context);
            intent.setPackage(receiverPackage);
            intent.putExtra(KEY_TYPE, 12291);
            intent.putExtra(KEY_TASK_ID, pushMessage.getTaskID());
            intent.putExtra(KEY_APP_PACKAGE, pushMessage.getAppPackage());
            // The single message ID, turned into a string, is sent as both the message ID and the
            // global ID.
            intent.putExtra(KEY_MESSAGE_ID,String.valueOf(pushMessage.getMessageID()) );
            intent.putExtra(KEY_GLOBAL_ID, String.valueOf(pushMessage.getMessageID()) );
            intent.putExtra(KEY_MESSAGE_TYPE, pushMessage.getMessageType() );
            intent.putExtra(KEY_EVENT_ID, eventId);
            context.startService(intent);
        } catch (Exception e) {
            Logger2.logError("statisticMessage--Exception" + e.getMessage());
        }
    }

    /**
     * Forwards to StatisticSender2 with the caller's context; no instance state is involved.
     */
    public static void reportStatisticEvent(Context context, StatisticEvent statisticEvent) {
        StatisticSender2.sendEvent(context, statisticEvent);
    }

    public static void reportStatisticEvents(Context context, List<StatisticEvent> statisticEventList) {
        StatisticSender2.sendEvents(context, statisticEventList);
    }

    @Deprecated
    public static void reportAppStart(Context context) {
        // Records an app_start event for the context's package through reportStatisticEvent.
        StatisticEvent statisticEvent = new StatisticEvent(context.getPackageName(), "app_start", null);
        reportStatisticEvent(context, statisticEvent);
    }

}
