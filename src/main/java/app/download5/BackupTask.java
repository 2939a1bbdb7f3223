/*
 * Adapts the generic DownloadTask callback into BackupListener calls: the callback installed in
 * init turns event flag 5 into onSuccess and flag 0 into onError, both tagged BACKUP, and ignores
 * other flags.
 */
package app.download5;

import transfer.BackupCallback;
import transfer.DownloadTask;

public class BackupTask extends DownloadTask {
    public BackupListener listener;

    @Override
    public void init(String filePath, String url, String rId , boolean notify) {
        super.init(filePath, url, rId , notify);
        // The listener field is read when an event fires, not when init runs, so setListener may
        // be called after init.
        this.setCallback(new BackupCallback() {
            @Override
            public void onEvent(int flag, Object msg) {
                // 5：成功，0：失败
                switch (flag) {
                    case 5:
                        if (listener != null) {
                            listener.onSuccess(BackupMode.BACKUP);
                        }
                        break;
                    case 0:
                        if (listener != null) {
                            listener.onError(BackupMode.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }
}
