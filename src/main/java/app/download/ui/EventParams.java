package app.download.ui;

import app.ad.AdModel;

/**
 * An ad's event parameters: its model and the click label of the event being sent.
 */
public class EventParams {
    public final long adId;
    public final AdModel model;
    public final EventConfig eventConfig = new EventConfig();

    public EventParams(long adId, AdModel model) {
        this.adId = adId;
        this.model = model;
    }

    public boolean isInvalid() {
        return model == null;
    }

    public static class EventConfig {
        public String label;

        /** Sets the label. */
        public void a(String label) {
            this.label = label;
        }
    }
}
