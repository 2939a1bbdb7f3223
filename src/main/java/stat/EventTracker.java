/*
 * Fills one EventMapData with the click's page, resource and block fields plus the extra map, and
 * sends it through Util.clickEvent.
 */
package stat;

import android.support.v4.util.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/** The reader's click events: page, resource and block, sent as one click event. */
public class EventTracker {
    public static void onEvent(String pageType, String pageName, String pageKey, String resType, String resName,
                               String blockType, String blockName, SimpleArrayMap ext) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.page_key = pageKey;
        data.cli_res_type = resType;
        data.cli_res_name = resName;
        data.block_type = blockType;
        data.block_name = blockName;
        data.ext = ext;
        // Each field is copied as given, so a null argument reaches the event as null.
        Util.clickEvent(data);
    }
}
