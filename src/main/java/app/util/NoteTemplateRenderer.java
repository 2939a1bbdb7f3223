package app.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a template's named slots, written $$Name$$; a slot without a value is left empty.
 */
public class NoteTemplateRenderer {
    public static final Pattern SLOT = Pattern.compile("\\$\\$([A-Za-z_][A-Za-z0-9_]*)\\$\\$");

    /** The names of the template's slots, written between the marks (as $$Name$$). */
    public static Set<String> findKeys(String template, String mark) {
        Set<String> keys = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile(Pattern.quote(mark) + "([A-Za-z_][A-Za-z0-9_]*)" + Pattern.quote(mark)).matcher(template);
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        return keys;
    }

    /** A template of one item filled; the slots are those found in it. */
    public static String renderItem(String template, Map<String, String> params, Set<String> keys) {
        return render(template, params);
    }

    public static String render(String template, Map<String, String> params) {
        Matcher matcher = SLOT.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = params.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
