package danmuutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The danmu lanes' sizes (px) and timing helpers. */
public class DanmuLayoutUtil {
    public static final int LANE_TOP_PADDING = 40;
    public static final int LANE_HEIGHT = 48;
    public static final int LANE_GAP = 16;

    /** The levels 0 to count - 1 in a random order: each lane's start delay, so that they start apart. */
    public static int[] createDelayLevels(int count) {
        List<Integer> levels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            levels.add(i);
        }
        Collections.shuffle(levels);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = levels.get(i);
        }
        return result;
    }

    /** Whether a fetch made at time (ms; 0 never) is older than maxAge. */
    public static boolean isExpired(long time, long maxAge) {
        return System.currentTimeMillis() - time > maxAge;
    }
}
