/*
 * Describes where and when an ad may show for one position: its id, push strategy, delivery
 * schedule and click action, parsed together from one JSON object. Placements sort by strategy
 * order. The time checks combine the schedule's daily windows with its lifecycle date ranges,
 * measured against CacheFileHelper's clock.
 */
package ad.delivery;

import java.util.Date;
import java.util.List;

import util.CacheFileHelper;

import org.json.JSONObject;

public class AdPlacement implements Comparable<AdPlacement> {

    public static final String KEY_SCHEDULE = "schedul";
    public static final String KEY_POS_ID = "pos_id";
    public static final String KEY_DECISION = "decision";
    public static final String KEY_ACTION = "action";

    public int posId;
    public PushStrategy strategy;
    public Schedule schedule; // 投放日程
    public AdAction action; // Ad clicking behavior.

    public static AdPlacement fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // getInt and getJSONObject throw when pos_id, action, schedul or decision is absent, so
        // any missing key yields null through the catch.
        try {
            int posId = jsonObject.getInt(KEY_POS_ID);
            JSONObject actionJson = jsonObject.getJSONObject(KEY_ACTION);
            JSONObject scheduleJson = jsonObject.getJSONObject(KEY_SCHEDULE);
            JSONObject strategyJson = jsonObject.getJSONObject(KEY_DECISION);
            Schedule schedule = Schedule.fromJson(scheduleJson);
            PushStrategy strategy = PushStrategy.fromJson(strategyJson);
            AdAction action = AdAction.fromJson(actionJson);

            // The schedule and strategy parsers return null for invalid input, and both must
            // succeed. The action is kept as parsed.
            if (schedule != null && strategy != null) {
                AdPlacement adPlacement = new AdPlacement();
                adPlacement.posId = posId;
                adPlacement.strategy = strategy;
                adPlacement.schedule = schedule;
                adPlacement.action = action;
                return adPlacement;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isEnabled() {
        return strategy.isEnabledType();
    }

    // Smaller order first.
    @Override
    public int compareTo(AdPlacement another) {
        // equals is Object identity here, so only the same instance returns 0 early. Others
        // compare by order; for example, 3 against 5 gives -2.
        if (equals(another)) {
            return 0;
        }
        return strategy.getOrder() - another.strategy.getOrder();
    }

    public AdAction getAction() {
        return action;
    }

    public PushStrategy getStrategy() {
        return strategy;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public String getPosIdText() {
        return String.valueOf(posId);
    }

    public boolean isWithinTimeWindow() {
        List<TimeWindow> dailyWindows = schedule.getDailyWindows();
        // A schedule with no daily windows puts no time-of-day limit on delivery. Parsing rejects
        // empty lists, so this case only arises when the list is set directly.
        if (dailyWindows.size() == 0) {
            return true;
        }

        // Check current time is in daily time range.
        Date now = new Date(CacheFileHelper.currentTimeMillis());

        for (TimeWindow window : dailyWindows) {
            if (window.containsTime(now)) {
                return true;
            }
        }

        return false;
    }

    public boolean isAvailable() {
        if (strategy == null) {

            return false;
        }

        if (!isWithinTimeWindow()) {

            return false;
        }

        // Past the daily check, at least one lifecycle range must contain the current time. An
        // empty list yields false.
        List<DateRange> lifecycles = schedule.getLifecycles();
        for (DateRange range : lifecycles) {
            if (range == null) {
                continue;
            }
            if (range.isInRange()) {

                return true;
            }
        }


        return false;
    }
}
