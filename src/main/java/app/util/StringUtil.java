package app.util;

/**
 * The string checks of common.StringUtil, under the package some callers import.
 */
public class StringUtil extends common.StringUtil {
}
