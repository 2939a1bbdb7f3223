package app.download.rule;

import android.text.TextUtils;

/**
 * The download rule set-up gives: with one, the downloader's service does not start by itself.
 */
public class RuleHelper {
    private static volatile String rule;

    public static void initRule(String value) {
        rule = value;
    }

    public static boolean isRuleEnabled() {
        return !TextUtils.isEmpty(rule);
    }
}
