/*
 * Implements the downloader configuration builder: most setters store one collaborator in
 * AppContext and return this for chaining. setPermissionRequest differs: it fills in a default
 * chunk filter when the InitConfig has none, attaches a DefaultDownloadHandler and initialises the
 * downloader through DownloadManagerProxy. build installs the logger and engine handler and
 * schedules rule loading on BookShelfRecord.
 */
package app.download.handler;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.builder.RequestBuilder;

import app.callback.ByteTransform;
import app.callback.DialogProvider;
import app.callback.JsonSource;
import app.callback.NetworkSender;
import app.callback.PermissionChecker;
import app.callback.PermissionQuery;
import app.callback.ReadyCheck;
import app.callback.TaskStateListener;

import app.download.event.ClickEventConfig;

import app.download.action.DownloadAction;

import app.download.ui.AppContext;
import app.download.util.DownloadUtils;
import app.download.ui.EventParamsFactory;

import app.download.rule.RuleHelper;
import app.download.rule.RuleLoader;
import app.download.rule.applyOrientation.ServiceHub;
import app.download.rule.setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.ErrorHandler;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;
import app.download2.InitConfig;

import app.settings.DownloadSettings;

import download.notify.NotifyManager;

import app.download4.AppDownloadManager;
import app.download4.DownloadCallback;

public class RequestBuilderImpl implements RequestBuilder {

    @Override
    public RequestBuilder setViewConfig(@NonNull ClickEventConfig viewConfig) {
        AppContext.setClickEventConfig(viewConfig);
        return this;
    }

    @Override
    public RequestBuilder setTaskListener(@NonNull TaskStateListener taskListener) {
        AppContext.setTaskListener(taskListener);
        return this;
    }

    @Override
    public RequestBuilder setNetworkSender(@NonNull NetworkSender networkSender) {
        AppContext.setNetworkSender(networkSender);
        return this;
    }

    @Override
    public RequestBuilder setPermissionChecker(@NonNull PermissionChecker permissionChecker) {
        AppContext.setPermissionChecker(permissionChecker);
        return this;
    }

    @Override
    public RequestBuilder setJsonSource(@NonNull JsonSource jsonSource) {
        AppContext.setJsonSource(jsonSource);
        return this;
    }

    /**
     * initConfig must be non-null as it is dereferenced at once. The default filter is added only
     * when getChunkFilter() is null, but the download handler is set and the downloader
     * initialised on every call.
     */
    @Override
    public RequestBuilder setPermissionRequest(InitConfig initConfig) {
        if (initConfig.getChunkFilter() == null) {
            // install a default filter only when none was configured
            initConfig.setChunkFilter(new ChunkFilterStub(){
                // Returns false when no PermissionQuery is set or no URL is found; the URL comes
                // from the ad_notification_jump_url setting when the matched action enables
                // jumping, else from DownloadUtils.getJumpUrl.
                private boolean handleJumpUrl(DownloadInfo info) {
                    PermissionQuery permissionQuery = AppContext.getPermissionQuery();
                    if (permissionQuery == null) {
                        return false;
                    }
                    final DownloadAction downloadAction = EventParamsFactory.getInstance().findAction(info);
                    String url = null;
                    if (downloadAction != null && downloadAction.isJumpEnabled()) {
                        url = DownloadSettings.get(info.o00Ooo()).getString("ad_notification_jump_url", null);
                    } else {
                        url = DownloadUtils.getJumpUrl(info);
                    }
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    } else {
                        return permissionQuery.hasPermission(AppContext.getContext(), url);
                    }
                }

                @Override
                public boolean onDownloadFinished(DownloadInfo info) {
                    if (info == null) {
                        return false;
                    }
                    final DownloadAction downloadAction = EventParamsFactory.getInstance().findAction(info);
                    if (downloadAction != null) {
                        MarketLauncher.launch(downloadAction);
                    } else {
                        ExternalLauncher.openUrl(AppContext.getContext(), info.o00000OO());
                    }
                    NotifyManager.getInstance().cancelAndRemove(info.o00Ooo());
                    return true;
                }

                @Override
                public boolean onDownloadPending(DownloadInfo info) {
                    return false;
                }

                @Override
                public boolean onInterceptDownload(DownloadInfo info) {
                    // With notification_opt_2 equal to 1 the download is always intercepted, and
                    // DownloadHandlerService.OooO0Oo is called only when info.o0000OO0() is -2.
                    DownloadSettings settings = DownloadSettings.get(info.o00Ooo());
                    if (settings.getIntOr("notification_opt_2") == 1) {
                        if (info.o0000OO0() == -2) {
                            final DownloadCallback downloadCallback = AppDownloadManager.getInstance().getDownloadCallback();
                            ErrorHandler errorHandler = DownloadManagerProxy.getInstance(AppContext.getContext()).getErrorHandler(info.o00Ooo());
                            DownloadHandlerService.OooO0Oo(AppContext.getContext(), info, downloadCallback, errorHandler);
                        }
                        return true;
                    }

                    // handleJumpUrl runs before the disable check, so the permission query is made
                    // even when its result is then overridden. Example: notification_opt_2 0,
                    // disable_delete_dialog 1 and an empty URL give handleJumpUrl false but a
                    // return of true.
                    boolean interceptHandled = handleJumpUrl(info);
                    if (settings.getInt("disable_delete_dialog", 0) == 1) { // 是否禁用删除中弹窗
                        return true;
                    }
                    return interceptHandled;
                }

            });
        }
        initConfig.setDownloadHandler(new DefaultDownloadHandler());
        DownloadManagerProxy.initDownloader(initConfig, true);
        return this;
    }

    @Override
    public RequestBuilder setDialogProvider(@NonNull DialogProvider dialogProvider) {
        AppContext.setDialogProvider(dialogProvider);
        return this;
    }

    @Override
    public RequestBuilder setByteTransform(ByteTransform byteTransform) {
        AppContext.setByteTransform(byteTransform);
        return this;
    }

    @Override
    public RequestBuilder setReadyCheck(@NonNull ReadyCheck readyCheck) {
        AppContext.setReadyCheck(readyCheck);
        // Registers an anonymous listener that overrides nothing, once per call to this setter.
        ServiceHub.getInstance().register(new ServiceHub.ServiceListener() {
        });
        return this;
    }

    @Override
    public RequestBuilder setName(String appName) {
        AppContext.setAppName(appName);
        return this;
    }

    @Override
    public void build() {
        // A missing initialisation is only logged; build goes on.
        if (!AppContext.isInitialized()) {
            DownloadLogger.getInstance().logError("ttdownloader init error");
        }
        AppContext.setLogger(DownloadLogger.getInstance());
        // A failure to remove the task for AppContext.getAppKey() is printed and swallowed so the
        // rest of build still runs.
        try {
            AppDownloadManager.getInstance().removeDownloadTask(AppContext.getAppKey());
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppDownloadManager.getInstance().setEngineHandler(DanmuRequest.getEventPoster());

        // Rule work is deferred to BookShelfRecord; isRuleEnabled is read only after initRule, and
        // when true the component manager is told not to boot its service automatically before
        // RuleLoader.load runs.
        BookShelfRecord.getInstance().post(new Runnable() {
            @Override
            public void run() {
                RuleHelper.initRule("");
                if (RuleHelper.isRuleEnabled()) {
                    DownloadComponentManager.setNotAutoBootService(true);
                }
                RuleLoader.load(AppContext.getContext());
            }
        });
    }
}
