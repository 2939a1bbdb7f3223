package model;

/**
 * One local bookmark or note as the cloud sync compares it: its row id and when it was made.
 */
public class NoteMark {
    public long id;
    public long markTime;

    public NoteMark(long id, long markTime) {
        this.id = id;
        this.markTime = markTime;
    }
}
