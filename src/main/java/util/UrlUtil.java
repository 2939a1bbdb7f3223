package util;

import java.util.Map;

/**
 * Report URLs: the parameters go onto the URL's query as they are (values already encoded).
 */
public class UrlUtil {

    public static String fillParams(String url, Map<String, String> params) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            result.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = '&';
        }
        return result.toString();
    }
}
