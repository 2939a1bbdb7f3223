/*
 * One history row: its database id and its stored info text.
 */
package app.download5;

public class HistoryRecord {
    public int recordId;
    public String info;

    public HistoryRecord() {
    }
}
