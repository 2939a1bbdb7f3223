package download;

import android.app.Activity;
import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import java.util.ArrayList;
import java.util.List;

import app.download.device.DeviceInfo;
import app.download.handler.DownloadExecutor;
import app.download.task.DownloadTask;
import app.download2.DownloadListProvider;
import app.download2.DownloadManager;
import app.download2.DownloadManagerProxy;
import app.download2.InitConfig;
import app.ui.DialogHelper;
import app.ui.PermissionHelper;
import download.util.DownloadUtils;

/**
 * Starts the book download queue once the app is up, and resumes what was left unfinished.
 */
public class DownloadStarter {
    public static volatile boolean inited;
    public static volatile boolean resumed;

    /** The app packages' type: their unfinished downloads are resumed at start. */
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Sets the downloader up; its store starts loading the saved downloads. The ad module's
     * download service (app.download.handler.DownloadManager) is built on its executor, then
     * configured there with the app's dialogs and permission checker.
     */
    public static void init() {
        final Context context = APP.getAppContext();
        DeviceInfo.addMimeType(APK_MIME_TYPE);
        DownloadManagerProxy.getInstance(context);
        DownloadManagerProxy.initDownloader(new InitConfig(context).setDownloadConfig(new ResumeList()), true);
        app.download.handler.DownloadManager.getInstance(context);
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                app.download.handler.DownloadManager.getInstance(context).getDownloadConfig()
                        .setDialogProvider(new DialogHelper())
                        .setPermissionChecker(new PermissionHelper())
                        .setPermissionRequest(new InitConfig(context).setDownloadConfig(new ResumeList()))
                        .build();
            }
        });
        inited = true;
    }

    /** Resumes the unfinished downloads, now when the store has loaded them, else once it has. */
    public static void resume() {
        if (inited) {
            DownloadUtils.resumeUnfinishedTasks(APP.getAppContext());
        }
        resumed = inited;
    }

    /** Names the types whose unfinished downloads are resumed, and resumes those handed to it. */
    public static class ResumeList implements DownloadListProvider {
        @Override
        public List<String> getTaskNames() {
            List<String> names = new ArrayList<>();
            names.add(DeviceInfo.extraMimeType);
            names.add("mime_type_plg");
            return names;
        }

        @Override
        public void notifyTasks(List<DownloadInfo> list, int result) {
            for (DownloadInfo info : list) {
                DownloadManager.getInstance().startDownload(new DownloadTask(info));
            }
        }
    }

    /**
     * Starts a file download (an app package from a notice or push) to its path, once: the file
     * download manager records it under that path and fetches it. False without a download.
     */
    public static boolean start(Activity activity, FileDownloadInfor infor) {
        if (infor == null || infor.mFilePath == null) {
            return false;
        }
        FileDownloadManager manager = FileDownloadManager.getInstance();
        synchronized (manager) {
            if (manager.records.containsKey(infor.mFilePath)) {
                return false;
            }
            infor.mDownload_INFO = new DOWNLOAD_INFO();
            infor.mDownload_INFO.filePathName = infor.mFilePath;
            manager.download(infor);
        }
        return true;
    }
}
