/*
 * Holds one delivery date span as two millisecond timestamps parsed from day strings, and tests
 * whether the current time falls inside it.
 */
package ad.delivery;

import util.CacheFileHelper;

import org.json.JSONObject;

public class DateRange {

    public static final String KEY_SDAY = "sday";
    public static final String KEY_EDAY = "eday";

    public long startTime;
    public long endTime;

    public static DateRange fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            // Both keys are required; a missing one throws and gives null.
            String startDay = jsonObject.getString(KEY_SDAY);
            String endDay = jsonObject.getString(KEY_EDAY);
            long start = CacheFileHelper.parseDay(startDay);
            long end = CacheFileHelper.parseDay(endDay);


            // A parse result of 0 counts as failure, and the start must be strictly before the
            // end; otherwise the result is null.
            if (start != 0L && end != 0L && start < end) {
                DateRange range = new DateRange();
                range.startTime = start;
                range.endTime = end;
                return range;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isInRange() {
        long now = CacheFileHelper.currentTimeMillis();

        // Both ends are inclusive, compared against CacheFileHelper's clock.
        return now >= startTime && now <= endTime;
    }
}
