/*
 * Represents a daily time-of-day window given as "HH:mm" start and end strings. It tests whether a
 * moment's local hour and minute fall inside the window.
 */
package ad.delivery;

import java.util.Date;

import org.json.JSONObject;

public class TimeWindow {
    public static final String KEY_START_TIME = "stime";
    public static final String KEY_END_TIME = "etime";

    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;

    public TimeWindow(String start, String end) {
        // A string that does not split into exactly two parts leaves its hour and minute at 0.
        // Non-numeric parts throw NumberFormatException, which fromJson turns into null.
        String[] parts = start.split(":");
        if (parts != null && parts.length == 2) {
            startHour = Integer.parseInt(parts[0]);
            startMinute = Integer.parseInt(parts[1]);
        }

        parts = end.split(":");
        if (parts != null && parts.length == 2) {
            endHour = Integer.parseInt(parts[0]);
            endMinute = Integer.parseInt(parts[1]);
        }
    }

    public static TimeWindow fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            String start = jsonObject.getString(KEY_START_TIME);
            String end = jsonObject.getString(KEY_END_TIME);
            return new TimeWindow(start, end);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean containsTime(Date time) {
        // getHours and getMinutes use the default time zone.
        int minutes = time.getHours() * 60 + time.getMinutes();

        // Compares minutes since local midnight, both ends inclusive; e.g. 08:30 to 22:00 covers
        // minutes 510 through 1320.
        // A window whose end is earlier than its start wraps past midnight.
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        if (end < start) {
            // Wrapping example: 22:00 to 06:00 gives start 1320 and end 360, so 00:30 (minute 30)
            // is inside and 12:00 (minute 720) is not.
            return start <= minutes || end >= minutes;
        }
        return start <= minutes && end >= minutes;
    }
}
