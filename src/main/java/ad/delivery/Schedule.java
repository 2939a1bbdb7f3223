/*
 * Parses a delivery schedule: lifecycle date ranges, daily time windows and a per-day show limit.
 * AdPlacement reads the windows and ranges for its time checks, and AdPool reads daytimes as the
 * daily cap.
 */
package ad.delivery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule {
    public static final String KEY_LIFECYCLE = "lifecycle";
    public static final String KEY_DAY_TIMES = "daytimes";
    public static final String KEY_DAILY = "daily";

    public List<DateRange> lifecycles;
    public int dayTimes;
    public List<TimeWindow> dailyWindows;

    public Schedule() {
        lifecycles = new ArrayList<>();
        dailyWindows = new ArrayList<>();
    }

    public static Schedule fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {

            return null;
        }

        Schedule schedule = new Schedule();
        try {
            // Both arrays are required. A missing one, or an entry that is not an object, throws
            // and gives null.
            JSONArray lifecycle = jsonObject.getJSONArray(KEY_LIFECYCLE);

            JSONArray daily = jsonObject.getJSONArray(KEY_DAILY);
            List<DateRange> lifecycles = new ArrayList<>();
            for (int i = 0; i < lifecycle.length(); i++) {
                JSONObject obj = lifecycle.getJSONObject(i);
                if (obj != null) {
                    // Entries whose DateRange or TimeWindow parse fails are dropped rather than
                    // failing the whole schedule.
                    DateRange range = DateRange.fromJson(obj);
                    if (range != null) {
                        lifecycles.add(range);
                    }
                }
            }

            List<TimeWindow> dailyWindows = new ArrayList<>();
            for (int i = 0; i < daily.length(); i++) {
                JSONObject obj = daily.getJSONObject(i);
                if (obj != null) {
                    TimeWindow window = TimeWindow.fromJson(obj);
                    if (window != null) {
                        dailyWindows.add(window);
                    }
                }
            }

            // A schedule needs at least one valid range and one valid window.
            if (lifecycles.isEmpty() || dailyWindows.isEmpty()) {
                return null;
            }

            schedule.dailyWindows = dailyWindows;
            schedule.lifecycles = lifecycles;
            // daytimes is read last and is required, so if it is absent an otherwise valid
            // schedule is discarded.
            schedule.dayTimes = jsonObject.getInt(KEY_DAY_TIMES);

            return schedule;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<TimeWindow> getDailyWindows() {
        return dailyWindows;
    }

    public int getDayTimes() {
        return dayTimes;
    }

    public List<DateRange> getLifecycles() {
        return lifecycles;
    }
}
