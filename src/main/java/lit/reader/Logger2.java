package lit.reader;

import com.torbedor.iReader.tools.LOG;

/**
 * The CHM reader's log: a level, a tag, the method and the text.
 */
public final class Logger2 {
    private static final Logger2 sInstance = new Logger2();

    public static Logger2 getInstance() {
        return sInstance;
    }

    public void log(int level, String tag, String method, String msg) {
        LOG.E(tag, method + ": " + msg);
    }
}
