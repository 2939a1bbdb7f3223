package transfer;

/**
 * Hears how an upload ended: 5 with the server's answer, 0 with the failure's message.
 */
public interface BackupCallback {
    void onEvent(int flag, Object msg);
}
