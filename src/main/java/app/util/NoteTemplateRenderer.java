package app.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a template's named slots, written $$Name$$; a slot without a value is left empty.
 */
public class NoteTemplateRenderer {
    public static final Pattern SLOT = Pattern.compile("\\$\\$([A-Za-z_][A-Za-z0-9_]*)\\$\\$");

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
