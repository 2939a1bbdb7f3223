/*
 * Runs online backup and restore of the reader's settings through one shared zip file. backupData
 * packs the configuration into that zip with ConfigMgr and hands it to a BackupTask for upload.
 * restoreData has a FileDownloadRestore fetch a zip into the same path. Both register the one
 * listener built in initListener. The backingUp and restoring flags keep the two operations from
 * running together, and the listener clears the matching flag, shows a result toast and deletes
 * the zip whether the task succeeds or fails. The busy flag records whether the progress dialog is
 * still open, so the listener only hides a dialog the user has not cancelled.
 */
package app.download5;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.FileDownloadRestore;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupRestoreManager {
    /**
     * Path shared by backup and restore; since each completion deletes it, only one operation may
     * use it at a time.
     */
    public String zipPath;
    public BackupListener listener;
    public FileDownloadRestore restoreTask;
    public boolean backingUp;
    public boolean restoring;
    public BackupTask backupTask;
    public boolean busy;
    /**
     * Created lazily by getInstance, without locking.
     */
    public static BackupRestoreManager instance;

    public BackupRestoreManager() {
        this.initListener();
        this.zipPath = PATH.getConfigZipFile_Baidu();
    }

    public static BackupRestoreManager getInstance() {
        if (instance == null) {
            instance = new BackupRestoreManager();
        }
        return instance;
    }

    /**
     * Both callbacks end the same way: the flag for that mode is cleared so a new request is
     * accepted, a toast reports the outcome, and the zip is removed so a stale archive is not
     * picked up by the next operation.
     */
    private void initListener() {
        this.listener = new BackupListener() {
            @Override
            public void onError(BackupMode mode) {
                switch (mode) {
                    case BACKUP:
                        BackupRestoreManager.this.backingUp = false;
                        APP.showToast(APP.getString(R.string.backup_error));
                        FILE.delete(BackupRestoreManager.this.zipPath);
                        break;
                    case RESTORE:
                        BackupRestoreManager.this.restoring = false;
                        APP.showToast(APP.getString(R.string.restore_error));
                        FILE.delete(BackupRestoreManager.this.zipPath);
                }

                // busy is false once the user has cancelled the dialog, and then there is nothing
                // left to hide.
                if (BackupRestoreManager.this.busy) {
                    APP.hideProgressDialog();
                }

            }

            @Override
            public void onSuccess(BackupMode mode) {
                switch (mode) {
                    case BACKUP:
                        BackupRestoreManager.this.backingUp = false;
                        APP.showToast(APP.getString(R.string.backup_success));
                        FILE.delete(BackupRestoreManager.this.zipPath);
                        break;
                    case RESTORE:
                        BackupRestoreManager.this.restoring = false;
                        APP.showToast(APP.getString(R.string.restore_success));
                        FILE.delete(BackupRestoreManager.this.zipPath);
                }

                if (BackupRestoreManager.this.busy) {
                    APP.hideProgressDialog();
                }

            }
        };
    }

    public void restoreData(String url) {
        // Refuses to start while either operation runs, because both read and delete zipPath; the
        // toast names whichever operation is in progress.
        if (this.restoring || this.backingUp) {
            APP.showToast(APP.getString(this.restoring ? R.string.waiting_restore : R.string.waiting_backup));
            return;
        }

        this.restoring = true;
        this.restoreTask = new FileDownloadRestore();
        this.restoreTask.init(url , this.zipPath , 0 , true);
        this.restoreTask.setOnBackupRestoreEventListener(this.listener);
        APP.showProgressDialog(APP.getString(R.string.online_back_restore), new APP.OnDialogCancelListener() {
            @Override
            public void onCancel(Object msg) {
                BackupRestoreManager.this.busy = false;
            }
        }, this.restoreTask.toString());
        // busy is set after the dialog is shown; the dialog's cancel listener clears it, which
        // stops the completion callbacks from hiding the dialog but does not stop the task itself.
        this.busy = true;
        this.restoreTask.start();
    }

    public void backupData(String url) {
        if (this.backingUp || this.restoring) {
            APP.showToast(APP.getString(this.backingUp ? R.string.waiting_backup : R.string.waiting_restore));
            return;
        }

        // The archive must exist before upload; if writing it fails, no flag is set and nothing
        // starts, so a later call can simply retry.
        boolean zip = ConfigMgr.getInstance().saveToZipFile(this.zipPath);
        if (!zip) {
            APP.showToast(APP.getString(R.string.backup_data));
        } else {
            this.backingUp = true;
            this.backupTask = new BackupTask();
            // Arguments follow the BackupTask.init order: the local file first, then the
            // destination url.
            this.backupTask.init(this.zipPath , url , "localSet" , true);
            this.backupTask.setListener(this.listener);
            APP.showProgressDialog(APP.getString(R.string.online_back_up), new APP.OnDialogCancelListener() {
                @Override
                public void onCancel(Object msg) {
                    BackupRestoreManager.this.busy = false;
                }
            }, this.backupTask.toString());
            this.busy = true;
            this.backupTask.startTask();
        }

    }
}
