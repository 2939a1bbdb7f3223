/*
 * Parses an ad's push type, order and chance, adjusting order and chance by type for use in
 * placement sorting and weighted picks.
 */
package ad.delivery;

import org.json.JSONObject;

public class PushStrategy {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_ALWAYS = 1;
    public static final int TYPE_ORDERED = 2;
    public static final int TYPE_MIXED = 3;

    public static final String KEY_PUSH_TYPE = "push_type";
    public static final String KEY_CHANCE = "chance";
    public static final String KEY_ORDER = "order";

    public int chance;
    public int order;
    public int pushType;

    public static PushStrategy fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        PushStrategy strategy = new PushStrategy();
        try {
            // All three keys are required; any missing one gives null.
            int pushType = jsonObject.getInt(KEY_PUSH_TYPE);
            int order = jsonObject.getInt(KEY_ORDER);
            int chance = jsonObject.getInt(KEY_CHANCE);

            strategy.pushType = pushType;
            // The ordered type gets order 0, which the pool's top-priority filter passes over. The
            // always type gets chance 100.
            strategy.order = pushType == TYPE_ORDERED ? 0 : order;
            strategy.chance = pushType == TYPE_ALWAYS ? 100 : chance;
            return strategy;
        } catch (Throwable ignored) {
        }

        return null;
    }

    public int getChance() {
        return chance;
    }

    public int getOrder() {
        return order;
    }

    public boolean isEnabledType() {
        // Only ALWAYS and MIXED count as enabled; NONE and ORDERED do not.
        return pushType == TYPE_ALWAYS || pushType == TYPE_MIXED;
    }
}
