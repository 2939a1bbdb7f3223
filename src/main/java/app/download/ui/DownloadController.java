/*
 * Drives one download item for an ad model. It keeps the model, download settings and event
 * listener in TaskModelBox under modelId, and on bind it looks up any existing DownloadInfo on a
 * background task. Clicks are routed to a quick-app launch, a market open, the item launcher or
 * the downloader. Downloader updates reach the main-looper DownloadHandler, and messages with what
 * 3 land in handleMessage, which stores the info and hands it to downloadHelper with the per-id
 * listener map. The shared downloadInfo field decides whether a click starts a new download or
 * acts on an existing one. A model must be set before onBind, because the load reads its URL;
 * unbinding the last listener clears state and pending messages.
 */
package app.download.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.callback.BooleanCallback;
import app.callback.DownloadLauncher;
import app.callback.NoOpDownloadListener;
import app.callback.PermissionResultCallback;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.AdSettingsBuilder;
import app.ad.DefaultDownloadListener;
import app.ad.DownloadCallback;
import app.ad.DownloadListener;

import app.download.event.DownloadRecord;

import scrollToNextPage.EditableModel;

import app.download.action.DownloadAction;

import app.download.handler.DownloadEventReporter;
import app.download.handler.DownloadLogger;
import app.download.handler.DownloadParamsUtil;
import app.download.handler.PermissionUtil;
import app.download.handler.PermissionHelper;
import app.download.ui.DownloadHandler;
import app.download.handler.DebugLogger;
import app.download.handler.TaskExecutor;
import app.download.handler.PackageChecker;
import app.download.handler.ModelRecorder;

import setupBrightnessWindow.DownloadConfigListener;

import app.download2.DownloadManager;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;

import app.settings.DownloadSettings;

import download.notify.NotifyManager;

import app.download4.AppDownloadManager;
import app.download4.DownloadCancelCallback;

import app.download.util.DownloadUtils;

import app.download.compliance.ComplianceChecker;

import org.json.JSONObject;

// 控制器类，负责管理下载按钮状态和点击事件
public class DownloadController implements ChapDownloadRequest, DownloadHandler.HandlerCallback {

    /**
     * Log tag passed to every DebugLogger call in this class.
     */
    public static final String TAG = "o0O0ooO";
    /**
     * Bound to the main looper with this class as callback, so handleMessage and posted runnables
     * run on the main thread; onUnbind drops everything queued on it.
     */
    public final DownloadHandler handler = new DownloadHandler(Looper.getMainLooper(), this);

    // 上下文弱引用（避免内存泄漏）
    public WeakReference<Context> contextRef;
    // 绑定的广告模型对象
    public AdModel downloadModel;
    // 广告模型ID（对应model.getId()）
    public long modelId;
    // 下载控制配置
    public AdSettings downloadConfig;
    // 事件配置
    public DownloadListener eventConfig;
    // 下载任务的处理器（管理下载执行逻辑）
    public DownloadTask downloadHelper;
    // 模型加载任务（异步加载下载信息）
    public ModelLoadTask modelLoadTask;
    // 按id存储的下载状态监听器
    public final Map<Integer, Object> listeners = new ConcurrentHashMap<>();
    // 下载信息对象（从下载服务获取，如下载进度、状态）
    public DownloadInfo downloadInfo;
    // 是否使用新下载器（根据下载配置类型判断）
    public boolean isNewDownloader;
    // 下载状态监听适配器
    public final DownloadConfigListener listenerAdapter;
    // 按钮点击监听器的软引用
    public SoftReference<BooleanCallback> buttonListenerRef;
    // 下载项点击监听器的软引用
    public SoftReference<DownloadLauncher> listenerRef;
    /**
     * Read once in the constructor; when true, listenerAdapter is attached with
     * registerListenerEx(..., false) instead of registerListener, and a later settings change does
     * not affect this instance.
     */
    public final boolean isFixedCallbackTwice;
    // 是否已绑定
    public boolean isBound;
    /**
     * Shares the handler; the click paths call beginTask and then waitAndCallback, and skip their
     * action while isReserveMode() is true.
     */
    public EventHelper eventHelper;
    // 下载状态记录（回调给监听器）
    public DownloadRecord appStateHelper;
    // 解绑时间
    public long unbindTime;
    /**
     * modelId stays -1 until a model is set, so configs bound before setDownloadModel or
     * setModelId are stored under -1.
     */
    public DownloadController() {
        listenerAdapter = new DownloadTask.DownloadListenerAdapter(handler);
        modelId = -1L;
        downloadModel = null;
        downloadConfig = null;
        eventConfig = null;
        downloadHelper = new DownloadTask(this);
        eventHelper = new EventHelper(handler);
        isFixedCallbackTwice = DownloadSettings.getEmpty().getBoolean("ttdownloader_callback_twice");
    }

    // 获取应用上下文（优先用弱引用的上下文，fallback到全局上下文）
    private Context getDownloadContext() {
        // Falls back to the global context when no context was ever set or the referent has been
        // collected.
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        }
        return AppContext.getContext();
    }


    // 绑定：登记配置并异步加载已有的下载信息
    @Override
    public void onBind() {
        // Set before the load starts so that handleMessage accepts messages produced by it.
        isBound = true;
        // Registers under the current modelId, so the model must already be set for these configs
        // to be found by the same key later.
        TaskModelBox.getInstance().bindDownloadConfig(modelId, getDownloadConfig());
        TaskModelBox.getInstance().bindEventConfig(modelId, getEventConfig());
        downloadHelper.setAdId(modelId);
        // startLoadingModel dereferences downloadModel, which makes a prior setDownloadModel or
        // setModelId a precondition of binding.
        startLoadingModel();
        // When enable_empty_listener is 1 (the default when absent), a no-op listener is placed
        // under Integer.MIN_VALUE so that the map is not empty while bound; onUnbind treats a map
        // holding only that key specially.
        if (AppContext.getConfigJson().optInt("enable_empty_listener", 1) == 1 && this.listeners.get(Integer.MIN_VALUE) == null) {
            setItemListener(Integer.MIN_VALUE, new NoOpDownloadListener());
        }
    }

    // 同setContext
    @Override
    public ChapDownloadRequest bindContext(Context context) {
        return setContext(context);
    }

    @Override
    public long getUnbindTime() {
        return unbindTime;
    }

    // 从模型缓存中移除当前模型
    @Override
    public void onUnbindCleanup() {
        TaskModelBox.getInstance().removeModel(modelId);
    }

    @Override
    public boolean isBound() {
        return isBound;
    }

    @Override
    public boolean onUnbind(int id) {
        // Id 0 removes every listener; any other id removes just that entry, and an absent id
        // changes nothing but still reaches the emptiness check.
        if (id == 0) {
            this.listeners.clear();
        } else {
            this.listeners.remove(id);
        }
        // Teardown happens only once no listener remains. Example: holding the placeholder and id
        // 5, onUnbind(5) leaves the placeholder and returns false, while onUnbind(0) clears both
        // and returns true.
        if (this.listeners.isEmpty()) {
            isBound = false;
            unbindTime = System.currentTimeMillis();
            if (downloadInfo != null) {
                DownloadManagerProxy
                        .getInstance(AppContext.getContext()).unbindDownload(downloadInfo.o00Ooo());
            }
            // A cancelled load makes onModelLoaded return early through isCancelled, so it cannot
            // repopulate downloadInfo after teardown.
            if (modelLoadTask != null && modelLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                modelLoadTask.cancel(true);
            }
            downloadHelper.resetStatus(downloadInfo);
            DebugLogger.log(TAG, "onUnbind removeCallbacksAndMessages, downloadUrl:" + (this.downloadInfo == null ? "" : downloadInfo.o0000ooO()), null);
            // Drops queued status messages and runnables; later messages are also ignored because
            // isBound is now false.
            handler.removeCallbacksAndMessages(null);
            appStateHelper = null;
            this.downloadInfo = null;
            return true;
        }
        // When only the placeholder listener is left, the start callback is fired with the current
        // info.
        if (listeners.size() == 1 && listeners.containsKey(Integer.MIN_VALUE)) {
            downloadHelper.notifyStartCallback(this.downloadInfo);
        }
        return false;
    }

    // 取消下载：true时直接取消任务，否则交给DownloadHandlerService删除
    @Override
    public void onDownloadCancel(boolean cacheOnly) {
        // Does nothing when no info has been loaded or started. With cacheOnly the app-level
        // cancel callback runs and the pause flag is set; otherwise DownloadHandlerService
        // receives a delete intent carrying the info's o00Ooo() value.
        if (downloadInfo != null) {
            if (cacheOnly) {
                DownloadCancelCallback cancelCallback = AppDownloadManager.getInstance().getDownloadCallback();
                if (cancelCallback != null) {
                    cancelCallback.onCancel(downloadInfo);
                }
                DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).setPauseFlag(downloadInfo.o00Ooo(), true);
            } else {
                Intent intent = new Intent(AppContext.getContext(), DownloadHandlerService.class);
                intent.setAction("android.ss.intent.action.DOWNLOAD_DELETE");
                intent.putExtra("extra_click_download_ids", downloadInfo.o00Ooo());
                AppContext.getContext().startService(intent);
            }
        }
    }

    /**
     * Replaces any unfinished load; the old task's result is then discarded by its isCancelled
     * check.
     */
    private void startLoadingModel() {
        if (modelLoadTask != null && modelLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            modelLoadTask.cancel(true);
        }
        modelLoadTask = new ModelLoadTask();
        // Passes the URL and package name, but loadModelInBackground only reads the URL.
        TaskExecutor.execute(this.modelLoadTask, new String[]{this.downloadModel.getDownloadUrl(), this.downloadModel.getPackageName()});
    }

    // 异步加载已有的下载信息
    public class ModelLoadTask extends AsyncTask {
        public ModelLoadTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            return loadModelInBackground((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onModelLoaded((DownloadInfo) result);
        }

        public DownloadInfo loadModelInBackground(String... params) {
            DownloadInfo foundInfo = null;
            // An empty or missing URL yields null. With a model file name, the lookup by URL and
            // name comes first, and the lookup by URL alone in AppDownloadManager is the fallback.
            if (params != null && params.length >= 1 && !TextUtils.isEmpty(params[0])) {
                String startUrl = params[0];
                if (downloadModel != null && !TextUtils.isEmpty(downloadModel.getFileName())) {
                    foundInfo = DownloadManagerProxy.getInstance(
                            AppContext.getContext()).getDownloadInfoByName(startUrl, downloadModel.getFileName());
                }
                if (foundInfo == null) {
                    foundInfo = AppDownloadManager.getInstance().getAppDownloadInfo(AppContext.getContext(), startUrl);
                }
            }
            return foundInfo;
        }

        public void onModelLoaded(DownloadInfo loadedInfo) {
            super.onPostExecute(loadedInfo);
            // A load replaced by startLoadingModel or cancelled by onUnbind stops here without
            // touching downloadInfo or the listeners.
            if (isCancelled()) {
                return;
            }
            if (downloadModel != null) {
                try {
                    // The resolved target, built from package name and version, supplies both the
                    // path registered under the version code and the flag that selects the
                    // synthetic-info branch below.
                    TaskResult localPathResult = PermissionUtil.resolveTarget(downloadModel.getPackageName(), downloadModel.getVersionCode(), downloadModel.getVersionName());
                    TaskRegistry.getInstance().register(downloadModel.getVersionCode(), localPathResult.getPath(), TaskModelBox.getInstance().createAction(loadedInfo));
                    boolean isAbnormal = localPathResult.isFlagged();
                    // The first branch covers the case where nothing was found, where the found
                    // info's o00Ooo() is 0, or where it is unflagged and paused; otherwise the
                    // found info becomes current.
                    if (loadedInfo == null || loadedInfo.o00Ooo() == 0 || (!isAbnormal && DownloadManagerProxy
                            .getInstance(AppContext.getContext()).isDownloadPaused(loadedInfo))) {
                        // A paused found info has its notification removed and the current field
                        // cleared, so the reattach step that follows is skipped.
                        if (loadedInfo != null && DownloadManagerProxy.getInstance(AppContext.getContext()).isDownloadPaused(loadedInfo)) {
                            NotifyManager.getInstance().cancelAndRemove(loadedInfo.o00Ooo());
                            downloadInfo = null;
                        }
                        // Reattaches listenerAdapter to an info this controller already held, for
                        // example one set by a message that arrived before the load finished.
                        if (downloadInfo != null) {
                            DownloadManagerProxy.getInstance(AppContext.getContext()).unbindDownload(downloadInfo.o00Ooo());
                            if (isFixedCallbackTwice) {
                                DownloadManagerProxy.getInstance(getDownloadContext()).registerListenerEx(downloadInfo.o00Ooo(), listenerAdapter, false);
                            } else {
                                DownloadManagerProxy.getInstance(getDownloadContext()).registerListener(downloadInfo.o00Ooo(), listenerAdapter);
                            }
                        }
                        // When flagged, a fresh info for the model URL is built with value -3 and
                        // sent to the listeners; otherwise each listener gets onCancel and no info
                        // is kept.
                        if (isAbnormal) {
                            downloadInfo = new DownloadInfo.OooO0O0_2(downloadModel.getDownloadUrl()).Oooo00o();
                            downloadInfo.o00OOOoO(-3);
                            downloadHelper.notifyListeners(downloadInfo, getAppStateHelper(), DownloadTask.collectListeners(listeners));
                        } else {
                            for (DownloadCallback listener : DownloadTask.collectListeners(listeners)) {
                                listener.onCancel();
                            }
                            downloadInfo = null;
                        }
                    } else {
                        // Unbinding before registering keeps listenerAdapter as the listener
                        // attached to this download.
                        DownloadManagerProxy.getInstance(AppContext.getContext()).unbindDownload(loadedInfo.o00Ooo());
                        // A current info carrying -4, the value notifyCancelListeners sets, is
                        // dropped rather than replaced, and listeners are then notified with null.
                        if (downloadInfo != null && downloadInfo.o0000OO0() == -4) {
                            downloadInfo = null;
                        } else {
                            downloadInfo = loadedInfo;
                            if (isFixedCallbackTwice) {
                                DownloadManagerProxy.getInstance(AppContext.getContext())
                                        .registerListenerEx(downloadInfo.o00Ooo(), listenerAdapter, false);
                            } else {
                                DownloadManagerProxy.getInstance(AppContext.getContext())
                                        .registerListener(downloadInfo.o00Ooo(), listenerAdapter);
                            }
                        }
                        downloadHelper.notifyListeners(downloadInfo, getAppStateHelper(), DownloadTask.collectListeners(listeners));
                    }
                    // Any exception in this block is only printed, so listeners may receive no
                    // callback for the load.
                    downloadHelper.reportFileStatus(downloadInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 按id注册下载状态监听器
    @Override
    public ChapDownloadRequest setItemListenerAlias(int id, DownloadCallback listener) {
        return setItemListener(id, listener);
    }

    @Override
    public ChapDownloadRequest setButtonListener(BooleanCallback listener) {
        if (listener == null) {
            buttonListenerRef = null;
        } else {
            buttonListenerRef = new SoftReference<>(listener);
        }
        return this;
    }

    /**
     * 注册下载状态监听器，配置为1时直接保存，否则用软引用保存
     */
    public DownloadController setItemListener(int downloadId, DownloadCallback listener) {
        // A null listener is ignored. Map values are either the callback itself or a SoftReference
        // to it, depending on back_use_softref_listener, which is why the map holds Object.
        if (listener != null) {
            if (AppContext.getConfigJson().optInt("back_use_softref_listener") == 1) {
                listeners.put(downloadId, listener);
            } else {
                listeners.put(downloadId, new SoftReference<>(listener));
            }
        }
        return this;
    }

    /**
     * 保存上下文的弱引用，并同步到全局上下文
     */
    public DownloadController setContext(Context context) {
        // A null context keeps the earlier weak reference but is still passed to
        // AppContext.setContext.
        if (context != null) {
            contextRef = new WeakReference<>(context);
        }
        AppContext.setContext(context);
        return this;
    }

    /**
     * Applies overrides after storing: force_auto_open equal to 1 forces auto open, and with
     * fix_show_dialog on, a model extra whose subprocess is above 0 disables the dialog. Call
     * after setDownloadModel, because the model extra is dereferenced.
     */
    public DownloadController setEventConfig(DownloadListener eventConfig) {
        this.eventConfig = eventConfig;
        if (DownloadParamsUtil.getSettings(downloadModel).getIntOr("force_auto_open") == 1) {
            this.getEventConfig().setAutoOpen(1);
        }
        if (DownloadSettings.getEmpty().getBoolean("fix_show_dialog")) {
            JSONObject ext = downloadModel.getExtra();
            if (ext != null) {
                if (ext.optInt("subprocess") > 0) {
                    this.getEventConfig().setShowDialog(false);
                }
            }
        }
        // Rebinds under the current modelId so TaskModelBox holds the overridden listener.
        TaskModelBox.getInstance().bindEventConfig(modelId, getEventConfig());
        return this;
    }

    @NonNull
    private DownloadListener getEventConfig() {
        // Created lazily and stored, so later calls share one default instance.
        if (eventConfig == null) {
            eventConfig = new DefaultDownloadListener();
        }
        return eventConfig;
    }

    @Override
    public ChapDownloadRequest setDownloadConfigAlias(AdSettings downloadConfig) {
        return setDownloadConfig(downloadConfig);
    }

    @Override
    public ChapDownloadRequest setDownloadModelAlias(AdModel downloadModel) {
        return setDownloadModel(downloadModel);
    }

    @Override
    public ChapDownloadRequest setDownloadListener(DownloadLauncher listener) {
        if (listener == null) {
            listenerRef = null;
        } else {
            listenerRef = new SoftReference<>(listener);
        }
        return this;
    }

    @Override
    public ChapDownloadRequest setEventListener(DownloadListener eventConfig) {
        return setEventConfig(eventConfig);
    }

    public DownloadController setDownloadConfig(AdSettings downloadConfig) {
        this.downloadConfig = downloadConfig;
        // isNewDownloader is true only for type 0; a null config is judged by the builder default.
        isNewDownloader = getDownloadConfig().getType() == 0;
        TaskModelBox.getInstance().bindDownloadConfig(modelId, getDownloadConfig());
        return this;
    }

    public DownloadController setDownloadModel(AdModel downloadModel) {
        // A null model leaves all state unchanged.
        if (downloadModel != null) {
            if (downloadModel.isAd()) {
                // An ad model with a non-positive id or an empty log extra is only logged, not
                // rejected.
                if (downloadModel.getId() <= 0L || TextUtils.isEmpty(downloadModel.getLogExtra())) {
                    DownloadLogger.getInstance().logWarning("setDownloadModel ad error");
                }
            } else if (downloadModel.getId() == 0L && downloadModel instanceof EditableModel) {
                DownloadLogger.getInstance().logIssue(false, "setDownloadModel id=0");
                if (DownloadSettings.getEmpty().getBoolean("fix_model_id")) {
                    EditableModel editableModel = (EditableModel) downloadModel;
                    editableModel.setKeyId(downloadModel.getDownloadUrl().hashCode());
                }
            }
            // The model is stored before getId is read, so the box and modelId see the same model.
            TaskModelBox.getInstance().putModel(downloadModel);
            modelId = downloadModel.getId();
            this.downloadModel = downloadModel;
            // For models needing the override, flags are set to 3 and the stored action's download
            // type is raised to 3, saving only when it changed.
            if (ModelUtils.needsStatusOverride(downloadModel)) {
                EditableModel editableModel2 = (EditableModel) downloadModel;
                editableModel2.setFlags(3L);
                DownloadAction eventParam = TaskModelBox.getInstance().getAction(modelId);
                if (eventParam != null && eventParam.getDownloadType() != 3L) {
                    eventParam.setDownloadType(3L);
                    RecordSaver.getInstance().save(eventParam);
                }
            }
        }
        return this;
    }

    @Override
    public ChapDownloadRequest setModelId(long modelId) {
        // Id 0 is logged and ignored; an id with no stored model leaves model and id as they were.
        if (modelId != 0L) {
            AdModel model = TaskModelBox.getInstance().getModel(modelId);
            if (model != null) {
                downloadModel = model;
                this.modelId = modelId;
                downloadHelper.setAdId(modelId);
            }
        } else {
            DownloadLogger.getInstance().logIssue(false, "setModelId");
        }
        return this;
    }

    @Override
    public void handleDownload(int type) {
        // Type 1 ends in an item click and type 2 in a button click. Opening the market is tried
        // first, then the quick app, and the click path runs only if both fail; any other type
        // throws.
        if (type == 1 || type == 2) {
            // 设置当前广告id
            downloadHelper.setAdId(modelId);
            // An invalid task is only logged; the click still proceeds.
            if (!TaskModelBox.getInstance().getTaskParams(modelId).isValid()) {
                DownloadLogger.getInstance().logWarning("handleDownload ModelBox !isStrictValid");
            }
            if (!downloadHelper.tryOpenMarket(getDownloadContext(), type, isNewDownloader)) {
                boolean isTryOpenQuickApp = tryPerformDownloadClick(type);
                if (type == 1) {
                    if (!isTryOpenQuickApp) {
                        DebugLogger.log(TAG, "handleDownload id:" + modelId + ",tryPerformItemClick:", null);
                        this.performItemClick(true);
                    }
                } else if (type == 2 && !isTryOpenQuickApp) {
                    DebugLogger.log(TAG, "handleDownload id:" + modelId + ",tryPerformButtonClick:", null);
                    this.performButtonClick(true);
                }
            }
        } else {
            throw new IllegalArgumentException("error actionType");
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Only what 3 is handled; its obj becomes the current info before the helper fans it out
        // to the listeners.
        if (message != null && isBound) {
            if (message.what == 3) {
                downloadInfo = (DownloadInfo) message.obj;
                downloadHelper.processDownloadMessage(message, getAppStateHelper(), listeners);
            }
        }
    }

    /**
     * 判断当前是否有下载信息且状态不为0
     */
    public boolean isDownloading() {
        // True only when an info exists and its o0000OO0() is not 0.
        return downloadInfo != null && downloadInfo.o0000OO0() != 0;
    }

    /**
     * The flag only decides whether event 1 is reported; the click proceeds either way.
     */
    public void performItemClick(boolean applyDirectInstall) {
        if (applyDirectInstall) {
            DownloadEventReporter.getInstance().reportEvent(modelId, 1);
        }
        performItemClickWithNewDownloader();
    }

    public void performButtonClick(boolean isOpenApp) {
        performButtonClickWithNotification(isOpenApp);
    }

    /**
     * 判断是否可以通过快应用打开
     */
    public boolean tryOpenQuickApp() {
        // Any non-zero quick_app_enable_switch disables this path. Otherwise it needs a quick-app
        // URL, a launchable info and an activity that resolves a VIEW intent for that URL.
        final int switch_flag = AppContext.getConfigJson().optInt("quick_app_enable_switch", 0);

        if (switch_flag != 0) return false;

        if (downloadModel.getQuickAppModel() != null && !TextUtils.isEmpty(downloadModel.getQuickAppModel().getUrl()) && StatusDispatcher.isLaunchable(downloadInfo)
                && PermissionUtil.canResolveIntent(getDownloadContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(downloadModel.getQuickAppModel().getUrl())))) {
            return true;
        }
        return false;
    }

    private void performItemClickWithNewDownloader() {
        DebugLogger.log(TAG, "performItemClickWithNewDownloader", null);
        // When the helper allows direct install, the item click is handled as a button click
        // without the direct-install flag.
        if (downloadHelper.shouldDirectInstall(downloadInfo)) {
            DebugLogger.log(TAG, "performItemClickWithNewDownloader ButtonClick", null);
            performButtonClickWithNewDownloader(false);
        } else {
            DebugLogger.log(TAG, "performItemClickWithNewDownloader onItemClick", null);
            performOnItemClick();
        }
    }

    /**
     * One-shot: the listener is called once with true and then dropped; false means it was never
     * set or has been collected.
     */
    private boolean tryShowRecycledListener() {
        if (buttonListenerRef == null || buttonListenerRef.get() == null) {
            DownloadLogger.getInstance().logMessage("mDownloadButtonClickListener has recycled");
            return false;
        }
        buttonListenerRef.get().onResult(true);
        buttonListenerRef = null;
        return true;
    }

    private void performOnItemClick() {
        // The launcher is used once and then cleared, so later item clicks go to the global
        // starter.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().launch(downloadModel, getDownloadConfig(), getEventConfig());
            listenerRef = null;
        } else {
            AppContext.getDownloadStarter().startDownload(getDownloadContext(), this.downloadModel, getEventConfig(), getDownloadConfig(), null, 0);
        }
    }

    /**
     * Fired by eventHelper once its wait ends; each caller checks reserve mode itself.
     */
    public interface ActionCallback {
        void onCallback();
    }

    public interface LongCallback {
        void onResult(long value);
    }

    private void performButtonClickWithNotification(boolean applyDirectInstall) {
        // With notification_opt_2 equal to 1, the existing notification is removed before the
        // click is handled.
        if (DownloadParamsUtil.getSettings(downloadModel).getIntOr("notification_opt_2") == 1 && downloadInfo != null) {
            NotifyManager.getInstance().cancelAndRemove(downloadInfo.o00Ooo());
        }
        performButtonClickWithNewDownloader(applyDirectInstall);
    }

    private void performButtonClickWithNewDownloader(final boolean applyDirectInstall) {
        DebugLogger.log(TAG, "performButtonClickWithNewDownloader", null);
        // When the button is clickable, a download is started; otherwise the existing task is
        // driven according to its status.
        if (canPerformButtonClick()) {
            TaskParams taskParams = TaskModelBox.getInstance().getTaskParams(modelId);
            // An existing info with a non-zero value goes straight to startDownload, skipping the
            // listener and compliance checks.
            if (downloadInfo != null && downloadInfo.o0000OO0() != 0) {
                startDownload(applyDirectInstall, true);
            } else if (isNewDownloader) {
                // For ads holding a button listener, the download waits on that listener. A
                // collected listener stops the click, and a shown one starts the download only
                // when the task's event config asks to start after the click.
                if (!downloadModel.isAd() || buttonListenerRef == null) {
                    startDownload(applyDirectInstall, true);
                } else if (!tryShowRecycledListener()) {
                    return;
                } else {
                    if (taskParams.eventConfig != null && taskParams.eventConfig.isStartAfterClick()) {
                        startDownload(applyDirectInstall, true);
                    }
                }
            } else {
                if (downloadModel.isAd()) {
                    // The download is skipped only when the event config is present with
                    // compliance checking on, the model is present and both ComplianceChecker
                    // checks pass; any other case falls through to startDownload.
                    if (!(taskParams.eventConfig == null || !taskParams.eventConfig.isComplianceCheckEnabled() || taskParams.model == null || !ComplianceChecker.getInstance().isAllowed(taskParams.model) || !ComplianceChecker.getInstance().isAllowedFor(taskParams))) {
                        return;
                    }
                }
                startDownload(applyDirectInstall, true);
            }
        } else {
            DebugLogger.log(TAG, "performButtonClickWithNewDownloader continue download, status:" + this.downloadInfo.o0000OO0(), null);
            // The model's download scene is copied onto the info before its values are read.
            if (!(this.downloadInfo == null || this.downloadModel == null)) {
                this.downloadInfo.o00OO0oo(this.downloadModel.getDownloadScene());
            }
            final int status = this.downloadInfo.o0000OO0();
            final int downloadId = this.downloadInfo.o00Ooo();
            DownloadAction action = TaskModelBox.getInstance().createAction(this.downloadInfo);
            // 状态为-2或-1时恢复下载
            if (status == -2 || status == -1) {
                this.downloadHelper.onDownloadStatus(downloadInfo, applyDirectInstall);
                if (action != null) {
                    action.setStartTime(System.currentTimeMillis());
                    action.setModelId(downloadInfo.Oooo0oO());
                }
                downloadInfo.o00O0OOO(false);
                eventHelper.beginTask(new TaskParams(modelId, downloadModel, getDownloadConfig(), getEventConfig()));
                eventHelper.waitAndCallback(downloadId, this.downloadInfo.Oooo0oO(), downloadInfo.o0000oO0(), new ActionCallback() {
                    @Override
                    public void onCallback() {
                        if (!eventHelper.isReserveMode()) {
                            notifyStatus(downloadId, status, downloadInfo);
                        }
                    }
                });
            } else if (ChapPackInfoRequest.isWaitingWifi(status)) {
                if (!downloadModel.isPauseReserveEnabled()) {
                    return;
                }
                eventHelper.setReserveMode(true);
                final DownloadAction action2 = TaskModelBox.getInstance().getAction(modelId);
                ModelRecorder.getInstance().recordAction(action2);
                final DownloadAction downloadAction = action;
                ReserveHelper.getInstance().scheduleReserve(downloadAction, status, new ReserveCallback() {
                    @Override
                    public void onReserved(DownloadAction reserveAction) {
                        downloadHelper.onDownloadStatus(downloadInfo, applyDirectInstall);
                        // Without wifi reserve, or when o000oo00() is false, the task is handled
                        // as usual; otherwise o00Oo0o() is called and the cancel on wifi is
                        // reported.
                        if (!DownloadUtils.isWifiReserveEnabled(AppContext.getContext())
                                || !downloadInfo.o000oo00()) {
                            notifyStatus(downloadId, status, downloadInfo);
                        } else {
                            downloadInfo.o00Oo0o();
                            DownloadEventReporter.getInstance().reportReserveWifi("pause_reserve_wifi_cancel_on_wifi", downloadAction);
                        }
                    }
                });
            } else {
                // Any other status is refreshed and passed straight to notifyStatus.
                this.downloadHelper.onDownloadStatus(downloadInfo, applyDirectInstall);
                notifyStatus(downloadId, status, downloadInfo);
            }
        }
    }

    // 开始下载：必要时先申请权限
    public void startDownload(boolean reportClick, final boolean applyDirectInstall) {
        // reportClick only adds event 2; applyDirectInstall is carried through to the start path.
        if (reportClick) {
            DownloadEventReporter.getInstance().reportEvent(modelId, 2);
        }
        // Without storage permission and without a custom path, the model's file path is
        // redirected to the helper's external directory before any start.
        if (!PermissionHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && !getEventConfig().isCustomPath()) {
            downloadModel.setFilePath(downloadHelper.getExternalDownloadDir());
        }
        // Permission mode 0 requests storage permission first; a denial is only logged and no
        // download starts. Any other mode continues at once.
        if (DownloadParamsUtil.getPermissionMode(downloadModel) == 0) {
            DebugLogger.log(TAG, "performButtonClickWithNewDownloader not start", null);
            downloadHelper.startWithStoragePermission(new PermissionResultCallback() {
                @Override
                public void onGranted() {
                    DebugLogger.log(TAG, "performButtonClickWithNewDownloader start download", null);
                    continueDownloadWithNewDownloader(applyDirectInstall);
                }

                @Override
                public void onDenied(String permission) {
                    DebugLogger.log(TAG, "performButtonClickWithNewDownloader onDenied", null);
                }
            });
        } else {
            continueDownloadWithNewDownloader(applyDirectInstall);
        }
    }

    /**
     * Two rule sets chosen by fix_click_start. With it on: no info, value 0 or -4, or -3 with
     * Oooo0oO() at or below 0 all allow the click; -3 with Oooo0oO() of 500 falls to canRetry, and
     * a thrown exception means false. With it off: no info allows it, any value other than -3
     * allows it when the download is inactive, and otherwise only 0 does.
     */
    private boolean canPerformButtonClick() {
        if (DownloadSettings.getEmpty().getBoolean("fix_click_start")) {
            if (downloadInfo == null) {
                return true;
            }
            if (downloadInfo.o0000OO0() == -3 && downloadInfo.Oooo0oO() <= 0L) {
                return true;
            }
            if (downloadInfo.o0000OO0() == 0 || downloadInfo.o0000OO0() == -4) {
                return true;
            }
            try {
                return DownloadUtils.canRetry(downloadInfo.o0000OO0(), downloadInfo.o0000O0(), downloadInfo.o000OOo());
            } catch (Exception e) {
                return false;
            }
        } else if (downloadInfo == null) {
            return true;
        } else {
            if (downloadInfo.o0000OO0() != -3 && !DownloadManagerProxy
                    .getInstance(AppContext.getContext()).isActive(downloadInfo.o00Ooo())) {
                return true;
            }
            return downloadInfo.o0000OO0() == 0;
        }
    }

    private boolean tryPerformDownloadClick(int type) {
        // Runs only when tryOpenQuickApp passes. Type 1 maps to launch status 5, type 2 to 4, and
        // any other type keeps -1.
        if (!tryOpenQuickApp()) return false;
        String link = downloadModel.getQuickAppModel().getUrl();
        int launchStatus = -1;
        switch (type) {
            case 1:
                launchStatus = 5;
                break;
            case 2:
                launchStatus = 4;
                break;
        }
        if (downloadModel instanceof EditableModel) {
            ((EditableModel) downloadModel).setDisplayType(3);
        }
        // When the app is available the click event is reported and the result dispatched with the
        // launch status; otherwise a failed result is reported. Returning false lets
        // handleDownload fall back to the normal click.
        boolean canOpen = PackageChecker.isAppAvailable(AppContext.getContext(), link);
        if (canOpen) {
            DownloadEventReporter.getInstance().reportEvent(modelId, type);
            Message message = Message.obtain();
            message.what = launchStatus;
            message.obj = downloadModel.getId();
            StatusDispatcher.getInstance().handleDownloadResult(this, launchStatus, downloadModel);
        } else {
            DownloadEventReporter.getInstance().reportResult(modelId, false, 0);
        }
        return canOpen;
    }

    /**
     * Created lazily; onUnbind clears it, so a rebind starts with a fresh record.
     */
    private DownloadRecord getAppStateHelper() {
        if (appStateHelper == null) {
            appStateHelper = new DownloadRecord();
        }
        return appStateHelper;
    }

    public void notifyItemClickListeners() {
        // Posted to the handler, so listeners are called on the main thread after any queued
        // status messages.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadCallback downloadCallback : DownloadTask.collectListeners(listeners)) {
                    downloadCallback.onItemClick(getAppStateHelper());
                }
            }
        });
    }

    public void notifyCancelListeners() {
        // With no listeners nothing changes; otherwise each gets onCancel and the info is marked
        // -4, a value that onModelLoaded and canPerformButtonClick check.
        if (listeners.size() != 0) {
            for (DownloadCallback downloadCallback : DownloadTask.collectListeners(listeners)) {
                downloadCallback.onCancel();
            }
            if (downloadInfo != null) {
                downloadInfo.o00OOOoO(-4);
            }
        }
    }

    /**
     * 处理已有下载任务的点击；任务未在运行时重新开始下载
     */
    private void notifyStatus(int download_id, int status, @NonNull DownloadInfo downloadInfo) {
        // With fix_click_start on, value -3 or an active download goes to handleDownloadAction,
        // and anything else restarts through startDownload without a click report or direct
        // install. With it off, handleDownloadAction always runs.
        if (DownloadSettings.getEmpty().getBoolean("fix_click_start")) {
            if (status == -3 || DownloadManager.getInstance().isDownloadActive(download_id)) {
                AppDownloadManager.getInstance().handleDownloadAction(AppContext.getContext(), download_id, status);
                return;
            }
            startDownload(false, false);
            return;
        }
        AppDownloadManager.getInstance().handleDownloadAction(AppContext.getContext(), download_id, status);
    }

    private void beginDownloadWithNewDownloader(boolean applyDirectInstall) {
        // Listeners get onStart before the downloader is called, even if the start then fails.
        for (DownloadCallback downloadCallback : DownloadTask.collectListeners(listeners)) {
            downloadCallback.onStart(downloadModel, getEventConfig());
        }
        // 调用新下载器的开始下载方法，传入监听适配器，返回下载ID（downloadId）
        int downloadId = downloadHelper.startDownload(AppContext.getContext(), listenerAdapter);
        DebugLogger.log(TAG, "beginDownloadWithNewDownloader id:" + downloadId, null);
        // A non-zero id with no prior info, or with fix_click_start on, only ensures the start
        // callback when direct install was requested; otherwise the status of the prior info is
        // refreshed.
        if (downloadId != 0) {
            if (downloadInfo == null || DownloadSettings.getEmpty().getBoolean("fix_click_start")) {
                if (applyDirectInstall) {
                    downloadHelper.ensureStartCallback();
                }
            } else {
                // 如果前面成功获取过下载信息，则通知当前下载状态
                downloadHelper.onDownloadStatus(downloadInfo, false);
            }
        } else {
            // 未能启动下载，构造失败状态的DownloadInfo并通知
            DownloadInfo info = new DownloadInfo.OooO0O0_2(downloadModel.getDownloadUrl()).Oooo00o();
            // The failure info goes through the handler as a what 3 message, so it reaches
            // listeners only while bound.
            info.o00OOOoO(-1);
            sendDownloadInfoMessage(info);
            DownloadEventReporter.getInstance().reportError(modelId, new BaseException(2, "start download failed, id=0"));
            DownloadLogger.getInstance().logMessage("beginDownloadWithNewDownloader");
        }
        // When the helper reports market-only for the current downloading state, the item click
        // also runs after the start attempt.
        if (downloadHelper.isMarketOnly(isDownloading())) {
            DebugLogger.log(TAG, "beginDownloadWithNewDownloader onItemClick id:" + downloadId, null);
            performOnItemClick();
        }
    }

    // 等待事件检查完成后开始下载
    private void continueDownloadWithNewDownloader(final boolean applyDirectInstall) {
        // The zeros stand for no existing download; the start happens only if reserve mode is off
        // when the wait ends.
        eventHelper.beginTask(new TaskParams(modelId, downloadModel, getDownloadConfig(), getEventConfig()));
        eventHelper.waitAndCallback(0, 0L, 0L, new ActionCallback() {
            @Override
            public void onCallback() {
                if (!eventHelper.isReserveMode()) {
                    beginDownloadWithNewDownloader(applyDirectInstall);
                }
            }
        });
    }

    // 发送下载信息更新消息
    private void sendDownloadInfoMessage(DownloadInfo info) {
        // Uses what 3 so handleMessage stores the info and notifies listeners on the main thread.
        Message message = Message.obtain();
        message.what = 3;
        message.obj = info;
        handler.sendMessage(message);
    }

    // 获取不为空的下载控制配置（避免空指针异常）
    @NonNull
    private AdSettings getDownloadConfig() {
        // When unset, a new default is built on every call and not stored, so changes made to the
        // returned object are not kept.
        return downloadConfig != null ? downloadConfig : new AdSettingsBuilder.Builder().build();
    }

}
