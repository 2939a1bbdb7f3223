/*
 * Plain mutable record of the tracking fields for one event: label, tag, log extra, an extra
 * numeric value and a category.
 */
package app.download.event;

public class TrackItem {
    public String label;
    public String tag;
    public String logExtra;
    public long extValue;
    public String category;

    /**
     * Arguments come in the order tag, label, category; logExtra stays null and extValue 0.
     */
    public TrackItem(String tag, String label, String category) {
        this.tag = tag;
        this.label = label;
        this.category = category;
    }

    /**
     * Empty item whose fields are filled later through the setters or the public fields.
     */
    public TrackItem() {
    }

    public void setExtValue(long extValue) {
        this.extValue = extValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLogExtra(String logExtra) {
        this.logExtra = logExtra;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
