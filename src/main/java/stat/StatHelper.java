package stat;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/** Counts an app event (its name and value) through the event tracker. */
public class StatHelper {
    public static void recordEvent(String event, int value) {
        EventMapData data = new EventMapData();
        data.cli_res_type = event;
        data.cli_res_name = String.valueOf(value);
        Util.clickEvent(data);
    }
}
