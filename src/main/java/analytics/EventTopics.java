package analytics;

/** The event log's topics. */
public class EventTopics {
    public static final String readDurationTopic = "read_duration";
    public static final String sukanTopic = "sukan";
}
