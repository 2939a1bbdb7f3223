/*
 * Runs one download task for an ad model. It builds a DownloadRequest from the model's ad data and
 * settings, starts it, and turns download updates back into listener callbacks and event reports.
 * model stays null until setAdId (or a direct assignment) fills it, so that call must come before
 * most other methods. Engine callbacks reach DownloadListenerAdapter, which posts them as what=3
 * messages to a DownloadHandler. processDownloadMessage then saves the DownloadRecord, fires the
 * one-shot startCallback and dispatches to DownloadCallback listeners gathered from a map of
 * direct or soft-referenced objects. Storage permission checks and save path choice come before a
 * start, and market or quick-app paths can take the place of a download.
 */
package app.download.ui;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.callback.PermissionResultCallback;

import app.ad.DownloadCallback;
import app.ad.DownloadInstallListener;

import app.download.event.DownloadRecord;

import app.download.action.DownloadAction;

import app.download.handler.DownloadSwitch;
import app.download.handler.DownloadEventReporter;
import app.download.handler.MarketLauncher;
import app.download.handler.DownloadLogger;
import app.download.handler.UrlBuilder;
import app.download.handler.DownloadParamsUtil;
import app.download.handler.PermissionUtil;
import app.download.ui.DownloadHandler;
import app.download.handler.PermissionHelper;
import app.download.handler.DownloadTaskCache;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;
import setupBrightnessWindow.DownloadConfigListener;
import app.download2.setupBrightnessWindow.DownloadListenerBase;

import app.settings.DownloadSettings;

import download.util.DownloadUtils;

import download.notify.NotifyManager;

import app.download4.DialogUtils;
import app.download4.AppDownloadManager;
import app.download4.DownloadRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HandlerCallback method handleMessage is empty here, so the message work runs through
 * processDownloadMessage, which gets the record and listener map from its caller.
 */
public class DownloadTask implements DownloadHandler.HandlerCallback {
    /**
     * Filled from ModelBox in setAdId; its ad, config, extraInfo and id are read by nearly every
     * method below.
     */
    public TaskModel model;
    public long adId;
    /**
     * One-shot: notifyStartCallback and processDownloadMessage call it once and then set it to
     * null, and ensureStartCallback recreates it only when it is null.
     */
    public StartCallback startCallback;
    /**
     * Set by reportFileStatus after its first report and cleared by resetStatus, so the
     * file_status event goes out at most once between resets.
     */
    public boolean notifiedFileStatus = false;
    /**
     * Used only by tryOpenMarket, for the quick-app attempt and the item-click fallback.
     */
    public DownloadController controller;

    public DownloadTask(DownloadController controller) {
        this.controller = controller;
    }

    private boolean isTaskEnabled() {
        return model.config.isEnabled();
    }

    /**
     * True only when hasValidUrl and the config is enabled; startDownload passes the result to
     * AdDownloadHelper.downloadWithRequest.
     */
    private boolean isReadyToDownload() {
        return hasValidUrl() && isTaskEnabled();
    }

    /**
     * Needs a non-null ad and non-empty getDownloadDir and getUrl; the same download dir is later
     * sent to the request as packageName.
     */
    private boolean hasValidUrl() {
        return model.ad != null && !TextUtils.isEmpty(model.ad.getDownloadDir()) && !TextUtils.isEmpty(model.ad.getUrl());
    }

    private boolean isMarketDownload() {
        return PermissionUtil.isInstalledApp(model.ad) && AdDownloadHelper.isMarketUrl(model.config.getUrlScheme());
    }

    /**
     * True only for an ad that PermissionUtil does not treat as an installed app and whose file
     * isCompletedFile accepts.
     */
    private boolean isDirectInstallable(DownloadInfo info) {
        return !PermissionUtil.isInstalledApp(model.ad) && isCompletedFile(info);
    }

    /**
     * A null info gives false; otherwise o0000OO0() must equal -3 and DownloadUtils must find the
     * file from o0000O0() and o000OOo().
     */
    private boolean isCompletedFile(DownloadInfo info) {
        return info != null && info.o0000OO0() == -3 && DownloadUtils.isFileExist(info.o0000O0(), info.o000OOo());
    }

    /**
     * Clearing the flag lets reportFileStatus report again, and any pending startCallback fires
     * once with info.
     */
    public void resetStatus(DownloadInfo info) {
        this.notifiedFileStatus = false;
        notifyStartCallback(info);
    }

    /**
     * Returns 0 at once for a null context; otherwise it returns the id from
     * AdDownloadHelper.downloadWithRequest, after the optional disk space handler has been told
     * that id.
     */
    public int startDownload(Context context, DownloadConfigListener listener) {
        int id;
        if (context == null) {
            return 0;
        }
        // A null or empty header map leaves headList empty, and null entries are skipped, so the
        // request always gets a non-null list.
        Map<String, String> headers = model.ad.getHeaders();
        List<c> headList = new ArrayList();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry != null) {
                    headList.add(new c(entry.getKey(), entry.getValue()));
                }
            }
        }
        // The ad id, log extra, source and download type are joined by UrlBuilder into the string
        // passed to the request as extra.
        String refer = UrlBuilder.build(String.valueOf(model.ad.getAdId()), model.ad.getLogExtra(), model.ad.getSource(), String.valueOf(model.ad.getDownloadType()));
        // Despite its name, this value is fed to priority(...) on the request, not to the retry
        // settings.
        int retryCount = 0;
        DownloadSettings settings = DownloadParamsUtil.getSettings(model.ad);
        JSONObject extraJson = DownloadParamsUtil.getExtraParams(model.ad);
        // When config plans are off, the JSON returned by PermissionUtil.copyJson replaces
        // extraJson and gets an empty "ah_plans" array.
        boolean simulation = this.model.config.isPlansEnabled();
        if (!simulation) {
            extraJson = PermissionUtil.copyJson(extraJson);
            PermissionUtil.putArray(extraJson, "ah_plans", new JSONArray());
        }
        // Force-silent or special ads get a fixed value of 4; every other ad uses its own
        // getPriority().
        if (model.ad.isForceSilent() || AdDownloadHelper.isSpecialAd(model.ad)) {
            retryCount = 4;
        } else {
            retryCount = model.ad.getPriority();
        }
        // The save path must be known before the id lookup below, because the id is derived from
        // both the URL and this path.
        String savePath = resolveSavePath(settings);
        // An info already stored for this URL and path is marked with o00O0Ooo(true) for download
        // type 3; processDownloadMessage later calls o00O0Ooo(false) on the message info after
        // notifyStart when o00o0O() is true.
        int downloadId = DownloadComponentManager.resolveConnectionSwitch(model.ad.getUrl(), savePath);
        DownloadInfo downloadInfo = DownloadManagerProxy.getInstance(AppContext.getContext()).getDownloadInfoById(downloadId);
        if (downloadInfo != null && 3 == model.ad.getDownloadType()) {
            downloadInfo.o00O0Ooo(true);
        }
        // Settings values fall back to defaults: retry_count 5, backup_url_retry_count 0,
        // need_chunk_downgrade_retry on (1), and the other need_* flags off (0).
        // needIndependentProcess is true for wifi-only ads or when the setting equals 1.
        // reuseFirstConnection is set twice with the same value.
        DownloadRequest request = ((((new DownloadRequest(context, model.ad.getUrl()).backUpUrls(model.ad.getBackupUrls()))
                .name(model.ad.getFileName()))
                .extra(refer))
                .headers(headList))
                .showNotification(model.ad.isEnabled())
                .ignoreSize(model.ad.isIgnoreSize())
                .title(model.ad.getTitle())
                .savePath(savePath)
                .tag(model.ad.getTag())
                .userAgent(model.ad.getUserAgent())
                .contentType(model.ad.getContentType())
                .delayMillis(model.ad.getDelayMillis())
                .listener(listener)
                .needIndependentProcess(model.ad.isWifiOnly() || settings.optInt("need_independent_process", 0) == 1)
                .autoOpen(model.ad.isAutoOpen())
                .forceDownload(model.ad.isForceDownload())
                .packageName(model.ad.getDownloadDir())
                .progressInterval(1000)
                .maxProgressCount(100)
                .extraJson(extraJson)
                .needDefaultBackup(true)
                .reuseFirstConnection(true)
                .retryCount(settings.optInt("retry_count", 5))
                .backUpUrlRetryCount(settings.optInt("backup_url_retry_count", 0))
                .reuseFirstConnection(true)
                .needHeadConnection(settings.optInt("need_head_connection", 0) == 1)
                .needHttpsToHttpRetry(settings.optInt("need_https_to_http_retry", 0) == 1)
                .needChunkDowngradeRetry(settings.optInt("need_chunk_downgrade_retry", 1) == 1)
                .needRetryDelay(settings.optInt("need_retry_delay", 0) == 1)
                .retryDelayTimeArray(settings.optArray("retry_delay_time_array"))
                .needReuseRunnable(settings.optInt("need_reuse_runnable", 0) == 1)
                .priority(retryCount)
                .checkNetwork(model.ad.isCheckNetwork())
                .overwrite(model.ad.isOverwrite());
        // An empty ad mime type falls back to the Android package archive type.
        if (TextUtils.isEmpty(model.ad.getMimeType())) {
            request.mimeType("application/vnd.android.package-archive");
        } else {
            request.mimeType(model.ad.getMimeType());
        }
        // This has to follow the builder chain, because it overrides the showNotification and
        // forceDownload values set there with false and true.
        if (settings.optInt("notification_opt_2", 0) == 1) {
            request.showNotification(false);
            request.forceDownload(true);
        }
        ClearSpaceHandler clearSpaceHandler = null;
        // The handler is made only when the setting equals 1, and it is told the start result so
        // it can match the id to its work.
        if (settings.optInt("clear_space_use_disk_handler", 0) == 1) {
            clearSpaceHandler = new ClearSpaceHandler();
            request.diskSpaceHandler(clearSpaceHandler);
        }
        // Evaluated just before the start so that the current config enabled state and URL fields
        // are used.
        boolean isDownloadInstalledPkg = isReadyToDownload();

        id = AdDownloadHelper.downloadWithRequest(this.model, isDownloadInstalledPkg, request);
        if (clearSpaceHandler != null) {
            clearSpaceHandler.onStartResult(id);
        }
        return id;
    }

    /**
     * An invalid model only logs a warning; it is still stored and used by later calls.
     */
    public void setAdId(long adId) {
        this.adId = adId;
        this.model = ModelBox.getInstance().getModel(adId);
        if (model.isInvalid()) {
            DownloadLogger.getInstance().logWarning("setAdId ModelBox notValid");
        }
    }

    /**
     * Creates the callback only when none is pending; its onStart reports the info for adId with
     * code 2. onDownloadStatus calls this for -1 and -4.
     */
    public void ensureStartCallback() {
        if (this.startCallback == null) {
            this.startCallback = new StartCallback() {
                @Override
                public void onStart(DownloadInfo info) {
                    DownloadEventReporter.getInstance().reportInfo(adId, 2, info);
                }
            };
        }
    }

    /**
     * Acts only on non-null messages with what == 3, which is what DownloadListenerAdapter posts,
     * and casts msg.obj to DownloadInfo. arg1 == 2, posted by onDownloading, is the only value
     * with extra handling before the record is updated and saved.
     */
    public void processDownloadMessage(Message msg, DownloadRecord record, Map<Integer, Object> listeners) {
        if (msg != null) {
            if (msg.what == 3) {
                int progress = 0;
                DownloadInfo downloadInfo = (DownloadInfo) msg.obj;
                switch (msg.arg1) {
                    case 2:
                        if (downloadInfo.o00o0O()) {
                            DownloadTaskCache.getInstance().notifyStart(this.model.ad, this.model.config, this.model.extraInfo);
                            downloadInfo.o00O0Ooo(false);
                        }
                        DownloadEventReporter.getInstance().reportFinished(downloadInfo);
                        break;
                }
                record.updateFromInfo(downloadInfo);
                DownloadRecordUtils.saveRecord(record);
                // DialogUtils groups the o0000OO0() value into the msgType used by the listener
                // switch below.
                int msgType = DialogUtils.getStatusGroup(downloadInfo.o0000OO0());
                // Percent from o0000oO0() and Oooo0oO(): with 1000 and 250, 250 * 100 / 1000 = 25.
                // A total of 0 or less leaves 0 and avoids dividing by zero.
                long totalSize = downloadInfo.o0000oO0();
                if (totalSize > 0) {
                    progress = (int) ((downloadInfo.Oooo0oO() * 100) / totalSize);
                }
                // The one-shot start callback fires once a positive total is known, or at once
                // when the fix_click_start setting is true.
                boolean hasSizeValue = totalSize > 0 || DownloadSettings.getEmpty().getBoolean("fix_click_start");
                if (hasSizeValue && startCallback != null) {
                    this.startCallback.onStart(downloadInfo);
                    this.startCallback = null;
                }
                // Listeners are gathered again for each message, so soft references cleared since
                // the last message are skipped.
                Iterator iterator = collectListeners(listeners).iterator();
                while (iterator.hasNext()) {
                    DownloadCallback listener = (DownloadCallback) iterator.next();
                    // Group 1 sends progress, except when o0000OO0() is 11: then only install
                    // listeners get onDownloadEvent and other listeners get nothing. Group 2 sends
                    // paused and group 3 is split below; any other group is ignored.
                    switch (msgType) {
                        case 1:
                            if (downloadInfo.o0000OO0() != 11) {
                                listener.onProgress(record, DownloadRecordUtils.formatProgress(downloadInfo.o00Ooo(), progress));
                                break;
                            } else {
                                // Each install listener is notified once, as the outer loop
                                // reaches it.
                                if (listener instanceof DownloadInstallListener) {
                                    ((DownloadInstallListener) listener).onDownloadEvent(downloadInfo);
                                }
                                break;
                            }
                        case 2:
                            listener.onPaused(record, DownloadRecordUtils.formatProgress(downloadInfo.o00Ooo(), progress));
                            break;
                        case 3:
                            // Within group 3, -4 cancels, -1 errors and -3 gives onInstalled or
                            // onSuccess depending on PermissionUtil; any other value in the group
                            // calls no listener.
                            if (downloadInfo.o0000OO0() == -4) {
                                listener.onCanceled();
                            } else if (downloadInfo.o0000OO0() == -1) {
                                listener.onError(record);
                            } else if (downloadInfo.o0000OO0() == -3) {
                                if (PermissionUtil.isInstalledApp(this.model.ad)) {
                                    listener.onInstalled(record);
                                } else {
                                    listener.onSuccess(record);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A save path under the data directory, or under the parent of the external cache dir, is
     * granted at once with no permission request. Otherwise the request path runs.
     */
    public void startWithStoragePermission(@NonNull final PermissionResultCallback callback) {
        if (!TextUtils.isEmpty(this.model.ad.getSavePath())) {
            String savePath = this.model.ad.getSavePath();
            if (savePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                callback.onGranted();
                return;
            }
            try {
                // getExternalCacheDir can return null; the resulting exception is caught and the
                // permission request below runs instead.
                if (savePath.startsWith(AppContext.getContext().getExternalCacheDir().getParent())) {
                    callback.onGranted();
                    return;
                }
            } catch (Exception e) {
                // no external cache dir: ask for the storage permission below
            }
        }
        // On denial the user sees a toast, action 1 is reported for this ad, and the caller's
        // onDenied gets the missing permissions.
        requestStoragePermission(new PermissionResultCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied(String missingPermissions) {
                // The anonymous callback reaches the outer fields through the static getModel and
                // getAdId accessors.
                AppContext.getDialogManager().showToast(1, AppContext.getContext(), DownloadTask.getModel(DownloadTask.this).ad, "您已禁止使用存储权限，请授权后再下载", null, 1);
                DownloadEventReporter.getInstance().reportAction(DownloadTask.getAdId(DownloadTask.this), 1);
                callback.onDenied(missingPermissions);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * Static accessors used from the anonymous permission callback.
     */
    public static TaskModel getModel(DownloadTask downloadTask) {
        return downloadTask.model;
    }

    public static long getAdId(DownloadTask downloadTask) {
        return downloadTask.adId;
    }

    /**
     * Returns with no calls for an empty list. A null info or record sends onCanceled to every
     * listener. Otherwise the record is updated and saved, and each listener gets a callback
     * chosen directly from o0000OO0(), not from the DialogUtils grouping.
     */
    public void notifyListeners(DownloadInfo info, DownloadRecord record, List<DownloadCallback> allListeners) {
        final DownloadInfo downloadInfo = info;
        if (allListeners.isEmpty()){
            return ;
        }
        if (downloadInfo == null || record == null) {
            for (DownloadCallback callback : allListeners) {
                callback.onCanceled();
            }
            return;
        }
        int progress = 0;
        // Any exception while computing the percent is printed and leaves progress at 0, and
        // negative results are clamped to 0.
        try {
            if (downloadInfo.o0000oO0() > 0){
                progress = (int) ((downloadInfo.Oooo0oO() * 100) / downloadInfo.o0000oO0());
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (progress < 0) {
            progress = 0;
        }
        record.updateFromInfo(downloadInfo);
        DownloadRecordUtils.saveRecord(record);
        Iterator iterator = allListeners.iterator();
        while (iterator.hasNext()) {
            final DownloadCallback listener = (DownloadCallback) iterator.next();
            switch (downloadInfo.o0000OO0()) {
                // For -4 and 0 an installed app is reported as installed. record.status is set to
                // -3 before onInstalled, but after the save above, so this method does not save
                // that change.
                case -4:
                case 0:
                    if (PermissionUtil.isInstalledApp(this.model.ad)) {
                        record.status = -3;
                        listener.onInstalled(record);
                        break;
                    } else {
                        listener.onCanceled();
                        break;
                    }
                case -3:
                    if (PermissionUtil.isInstalledApp(this.model.ad)) {
                        listener.onInstalled(record);
                        break;
                    }
                    listener.onSuccess(record);
                    break;
                // -2 gives paused and -1 gives error; values 1 to 5, 7 and 8 give progress, and 6
                // or unlisted values call nothing.
                case -2:
                    listener.onPaused(record, DownloadRecordUtils.formatProgress(downloadInfo.o00Ooo(), progress));
                    break;
                case -1:
                    listener.onError(record);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    listener.onProgress(record, DownloadRecordUtils.formatProgress(downloadInfo.o00Ooo(), progress));
                    break;
                // An install listener gets only onDownloadEvent for 11; every other listener gets
                // a progress update instead.
                case 11:
                    if (listener instanceof DownloadInstallListener) {
                        ((DownloadInstallListener) listener).onDownloadEvent(downloadInfo);
                        break;
                    }
                    listener.onProgress(record, DownloadRecordUtils.formatProgress(downloadInfo.o00Ooo(), progress));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing without an ad, an info, or a non-zero o00Ooo(). The first block decides whether
     * status 2 is reported, and the switch then sends per-status reports and actions.
     */
    public void onDownloadStatus(DownloadInfo info, boolean autoOpen) {
        if (this.model.ad != null && info != null) {
            int realStatus = info.o00Ooo() != 0 ? 1 : 0;

            if (realStatus != 0) {
                int status = info.o0000OO0();

                boolean isAppAd = AdDownloadHelper.isAppAd(model.ad);

                // -1 and -4 always report status 2. App ads report it for every other status.
                // Other ads report it only for -2 and -3, and only when autoOpen and the retry
                // switch are both on.
                if (status != -1 && status != -4) {
                    if (isAppAd) {
                        DownloadEventReporter.getInstance().reportStatus(this.adId, 2);
                    } else if (autoOpen && DownloadSwitch.getInstance().isRetryEnabled()) {
                        if (status == -2 || status == -3) {
                            DownloadEventReporter.getInstance().reportStatus(this.adId, 2);
                        }
                    }
                } else {
                    DownloadEventReporter.getInstance().reportStatus(this.adId, 2);
                }

                switch (status) {
                    // An installed app only logs. Otherwise report 5 is sent, and with autoOpen
                    // and auto-open on but this ad's type not enabled, status 2 is reported again,
                    // so one call can report it twice.
                    case -3:
                        if (PermissionUtil.isInstalledApp(this.model.ad)) {
                            DownloadLogger.getInstance().logInfo("SUCCESSED isInstalledApp");
                        } else {
                            DownloadEventReporter.getInstance().reportInfo(adId, 5, info);

                            if (autoOpen && DownloadSwitch.getInstance().isAutoOpenEnabled()) {
                                if (!DownloadSwitch.getInstance().isEnabledFor(adId, model.ad.getAdType())) {
                                    DownloadEventReporter.getInstance().reportStatus(adId, 2);
                                }
                            }
                        }
                        break;
                    // Report 4 is sent, then the same auto-open check as for -3 can add a status 2
                    // report.
                    case -2:
                        DownloadEventReporter.getInstance().reportInfo(adId, 4, info);

                        if (autoOpen && DownloadSwitch.getInstance().isAutoOpenEnabled()) {
                            if (!DownloadSwitch.getInstance().isEnabledFor(adId, model.ad.getAdType())) {
                                DownloadEventReporter.getInstance().reportStatus(adId, 2);
                            }
                        }
                        break;
                    // Prepares a new start callback and stores a DownloadAction keyed by o00Ooo()
                    // in ModelBox, which tryOpenMarket later reads back by model id.
                    case -1:
                    case -4:
                        this.ensureStartCallback();
                        ModelBox.getInstance().addAction(new DownloadAction(
                                this.model.ad,
                                this.model.extraInfo,
                                this.model.config,
                                info.o00Ooo()
                        ));
                        break;
                    // Values 1 to 5, 7 and 8 send report 3; 6 and unlisted values send nothing
                    // here.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                        DownloadEventReporter.getInstance().reportInfo(adId, 3, info);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only for non-ad calls when the config mode is 1.
     */
    public boolean isMarketOnly(boolean isAd) {
        return !isAd && this.model.config.getMode() == 1;
    }

    /**
     * Three paths. An installed app cancels the stored action's notification and opens the market
     * directly. Otherwise the market opens when shouldSkipLp passes, a download dir is set and the
     * global disable_market is not 1. The last path returns true only for overwrite in mode 4 when
     * no quick app opens, after performing the item click.
     */
    public boolean tryOpenMarket(Context context, int from, boolean isOverwrite) {
        if (PermissionUtil.isInstalledApp(this.model.ad)) {
            DownloadAction action = ModelBox.getInstance().getAction(this.model.id);
            if (action != null) {
                NotifyManager.getInstance().cancelAndRemove(action.getTaskId());
            }
            return MarketLauncher.openMarketDirect(this.model);
        } else if (shouldSkipLp(from)
                && !TextUtils.isEmpty(this.model.ad.getDownloadDir())
                && AppContext.getGlobalConfig().optInt("disable_market") != 1) {
            return MarketLauncher.openMarket(this.model, from);
        } else {
            if (!isOverwrite) {
                return false;
            }
            if (this.model.config.getMode() != 4) {
                return false;
            }
            // When the quick app opens, this returns false and the item click is skipped.
            if (this.controller.tryOpenQuickApp()) {
                return false;
            }
            this.controller.performItemClick(true);
            return true;
        }
    }

    /**
     * Mode 2 always passes for from == 2; for from == 1 it also needs the global
     * disable_lp_if_market flag set to 1. Every other mode or from value fails.
     */
    private boolean shouldSkipLp(int from) {
        if (this.model.config.getMode() == 2 && from == 2) {
            return true;
        }
        return this.model.config.getMode() == 2
                && from == 1
                && AppContext.getGlobalConfig().optInt("disable_lp_if_market", 0) == 1;
    }


    // region 存储权限
    private void requestStoragePermission(final PermissionResultCallback callback) {
        // An existing grant calls onGranted at once with no request; a null callback is tolerated
        // on every path.
        if (PermissionHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (callback != null) {
                callback.onGranted();
            }
        } else {
            // Only this branch shows a request, and its result is forwarded unchanged to the
            // caller's callback.
            PermissionHelper.requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (callback != null) {
                        callback.onGranted();
                    }
                }

                @Override
                public void onDenied(String missingPermissions) {
                    if (callback != null) {
                        callback.onDenied(missingPermissions);
                    }
                }
            });
        }
    }

    /**
     * Uses the app-specific external Downloads directory, creating it when missing; returns null
     * when that directory is unavailable or cannot be created.
     */
    @Nullable
    public String getExternalDownloadDir() {
        File tmpFile = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (tmpFile != null) {
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            if (tmpFile.exists()) {
                return tmpFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Order of choice: the ad's own save path, then the folder of an earlier download of the same
     * URL if still usable, then the storage strategy, and finally the default dir, which may be
     * null.
     */
    private String resolveSavePath(DownloadSettings properties) {
        String savePath = null;
        if (!TextUtils.isEmpty(this.model.ad.getSavePath())) {
            return this.model.ad.getSavePath();
        }

        DownloadInfo lastDownloadInfo = AppDownloadManager.getInstance().getAppDownloadInfo(AppContext.getContext(), model.ad.getUrl());
        boolean hasExternalPermission = PermissionHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        String externalTopDir = getExternalDownloadDir();
        // An earlier path is reused with write permission, under the data directory, or under the
        // external Downloads dir. Otherwise the earlier task is cancelled by its o00Ooo() id and a
        // new path is chosen.
        if (lastDownloadInfo != null && !TextUtils.isEmpty(lastDownloadInfo.o0000O0())) {
            savePath = lastDownloadInfo.o0000O0();
            if (hasExternalPermission || savePath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                return savePath;
            } else {
                try {
                    if (!(TextUtils.isEmpty(externalTopDir) || !savePath.startsWith(externalTopDir))) {
                        return savePath;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).cancelTask(lastDownloadInfo.o00Ooo());
            }
        }

        // Each time this fallback runs, an event reports code 1 when write permission is held and
        // 2 when it is not.
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("ttdownloader_code", Integer.valueOf(hasExternalPermission ? 1 : 2));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        DownloadEventReporter.getInstance().reportExtra("label_external_permission", extra, this.model);

        String defaultDir = null;
        try {
            // Any exception leaves defaultDir null, so this method can return null.
            defaultDir = DialogUtils.getDefaultDownloadDir();
        } catch (Exception e3) {
            // keep the default directory unset
        }
        int storageStrategy = DownloadParamsUtil.getStorageStrategy(properties);

        // Strategy 0 uses the default. 4, or 2 without permission, uses internal files. 3, or 1
        // without permission, uses the external dir when it is non-empty. Example: strategy 1 with
        // permission falls through to the default dir.
        if (storageStrategy != 0) {
            if (storageStrategy != 4 && (hasExternalPermission || storageStrategy != 2)) {
                if ((storageStrategy == 3 || !hasExternalPermission && storageStrategy == 1) && !TextUtils.isEmpty(externalTopDir)) {
                    return externalTopDir;
                }
            } else {
                // Internal storage is used only if the files dir exists after mkdirs; otherwise
                // the default dir is returned.
                File dataDir = AppContext.getContext().getFilesDir();
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }
                if (dataDir.exists()) {
                    return dataDir.getAbsolutePath();
                }
            }
        }

        return defaultDir;
    }

    /**
     * Fires at most once per callback instance; info may be null here.
     */
    public void notifyStartCallback(@Nullable DownloadInfo info) {
        if (startCallback != null) {
            startCallback.onStart(info);
            startCallback = null;
        }
    }

    /**
     * Only app ads report, and only once until resetStatus. Code 1 needs a non-null info whose
     * o0000OOo() PermissionUtil allows; every other case reports 2.
     */
    public void reportFileStatus(DownloadInfo info) {
        int code = 2;

        if (AdDownloadHelper.isAppAd(this.model.ad) && !this.notifiedFileStatus) {
            if (!(info == null || !PermissionUtil.isAllowedType(info.o0000OOo()))) {
                code = 1;
            }

            DownloadEventReporter.getInstance().reportFileStatus("file_status", code, this.model);
            this.notifiedFileStatus = true;
        }
    }

    /**
     * True for a market download of an installed app, or for a completed file of an app that is
     * not installed.
     */
    public boolean shouldDirectInstall(DownloadInfo info) {
        if (isMarketDownload() || isDirectInstallable(info)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps direct DownloadCallback values and live soft-referenced ones, in the map's value
     * order; other values are dropped. A null or empty map gives an empty list.
     */
    @NonNull
    public static List<DownloadCallback> collectListeners(Map<Integer, Object> allEngineCallback) {
        List<DownloadCallback> allListeners = new ArrayList();
        if (allEngineCallback != null && !allEngineCallback.isEmpty()) {
            Iterator iterator = allEngineCallback.values().iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof DownloadCallback) {
                    allListeners.add((DownloadCallback) object);
                } else if ((object instanceof SoftReference) && (((SoftReference) object).get() instanceof DownloadCallback)) {
                    allListeners.add((DownloadCallback) ((SoftReference) object).get());
                }
            }
        }
        return allListeners;
    }

    /**
     * Same filtering as collectListeners, but for DownloadInstallListener values.
     */
    @NonNull
    public static List<DownloadInstallListener> collectInstallListeners(Map<Integer, Object> allEngineCallback) {
        List<DownloadInstallListener> allListeners = new ArrayList();
        if (allEngineCallback != null && !allEngineCallback.isEmpty()) {
            Iterator iterator = allEngineCallback.values().iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof DownloadInstallListener) {
                    allListeners.add((DownloadInstallListener) object);
                } else if ((object instanceof SoftReference) && (((SoftReference) object).get() instanceof DownloadInstallListener)) {
                    allListeners.add((DownloadInstallListener) ((SoftReference) object).get());
                }
            }
        }
        return allListeners;
    }

    /**
     * Turns each engine callback into a what=3 message with a code in arg1. onSuccess posts -3,
     * onError -1, onStarted 1, onDownloading 2, onEvent 11, onPaused 4, onCanceled -2 and
     * onWaiting -4.
     */
    public static class DownloadListenerAdapter extends DownloadListenerBase {
        public DownloadHandler handler;

        public DownloadListenerAdapter(DownloadHandler handler) {
            this.handler = handler;
        }

        /**
         * what = 3 is the only value processDownloadMessage acts on; the info travels in obj and
         * the code in arg1.
         */
        private void sendStatus(DownloadInfo info, int statusCode) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = info;
            msg.arg1 = statusCode;
            this.handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(DownloadInfo info) {
            sendStatus(info, -3);
        }

        @Override
        public void onPaused(DownloadInfo info) {
            sendStatus(info, 4);
        }

        @Override
        public void onCanceled(DownloadInfo info) {
            sendStatus(info, -2);
        }

        @Override
        public void onError(DownloadInfo info, BaseException baseException) {
            sendStatus(info, -1);
        }

        @Override
        public void onDownloading(DownloadInfo info) {
            sendStatus(info, 2);
        }

        @Override
        public void onWaiting(DownloadInfo info) {
            sendStatus(info, -4);
        }

        @Override
        public void onStarted(DownloadInfo info) {
            sendStatus(info, 1);
        }

        @Override
        public void onEvent(DownloadInfo info) {
            sendStatus(info, 11);
        }
    }

    /**
     * Notice passed to the one-shot startCallback, fed through notifyStartCallback or
     * processDownloadMessage.
     */
    public interface StartCallback {
        void onStart(DownloadInfo downloadInfo);
    }
}
