package session;

/** The current reading session: when it began, and whether it has ended. */
public class ReadSession {
    private static final ReadSession INSTANCE = new ReadSession();
    public long startTime = System.currentTimeMillis();
    public boolean ended;

    public static ReadSession getInstance() {
        return INSTANCE;
    }

    public void reset() {
        startTime = System.currentTimeMillis();
        ended = false;
    }

    public void end() {
        ended = true;
    }
}
