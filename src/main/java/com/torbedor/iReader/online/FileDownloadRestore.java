package com.torbedor.iReader.online;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.net.HttpChannel;

import app.download5.BackupListener;
import app.download5.BackupMode;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Restores the settings: downloads the user's backup (a zip that ConfigMgr.saveToZipFile wrote)
 * from the address into the file, puts its settings back and tells the listener.
 */
public class FileDownloadRestore {
    public String url;
    public String filePath;
    public BackupListener listener;

    /** type and notify: what the download is and whether it shows itself; here nothing shows. */
    public void init(String url, String filePath, int type, boolean notify) {
        this.url = url;
        this.filePath = filePath;
    }

    public void setOnBackupRestoreEventListener(BackupListener listener) {
        this.listener = listener;
    }

    public void start() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_FILE_DONE && ConfigMgr.getInstance().restoreFromZipFile(filePath)) {
                    listener.onSuccess(BackupMode.RESTORE);
                } else if (eventType == HttpChannel.EVENT_FILE_DONE || eventType == HttpChannel.EVENT_ERROR) {
                    listener.onError(BackupMode.RESTORE);
                }
            }
        });
        channel.downloadFile(URL.appendURLParam(url), filePath);
    }
}
