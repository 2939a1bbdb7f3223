package report;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/** Reports a page shown: its type, name and key, and two styles that describe it. */
public class PageReporter {
    public static void report(String pageType, String pageName, String pageKey, String style, String subStyle) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("page_type", pageType);
        params.put("page_name", pageName);
        params.put("page_key", pageKey);
        params.put("style", style);
        params.put("sub_style", subStyle);
        BEvent.showEvent(params, true, null);
    }
}
