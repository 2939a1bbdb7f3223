package app.config;

/** An event with only the common fields: time, sequence number and session. */
public class AppEvent extends BaseEvent {
    @Override
    public String getEventName() {
        return "app";
    }
}
