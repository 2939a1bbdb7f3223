package model;

/**
 * Stand-in for the vendor push SDK's statistic event: an event of a package, with optional content.
 */
public class StatisticEvent {
    public final String appPackage;
    public final String eventId;
    public final String content;

    public StatisticEvent(String appPackage, String eventId, String content) {
        this.appPackage = appPackage;
        this.eventId = eventId;
        this.content = content;
    }
}
