package app.download5;

/**
 * Hears how a backup or a restore ended.
 */
public interface BackupListener {
    void onSuccess(BackupMode mode);

    void onError(BackupMode mode);
}
