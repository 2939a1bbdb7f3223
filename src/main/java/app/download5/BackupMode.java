/*
 * Enum with two constants, BACKUP and RESTORE, naming the two opposite operations.
 */
package app.download5;

public enum BackupMode {
    BACKUP,
    RESTORE;

    BackupMode() {
    }
}
