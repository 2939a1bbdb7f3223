package app.config;

/** An event named by its label. */
public abstract class ActionEvent extends BaseEvent {
    public String label;

    public String getLabel() {
        return label;
    }
}
