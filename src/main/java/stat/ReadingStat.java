/*
 * Sends a show event for the reading menu: the book's name and id form the page, and the menu type
 * is the block name.
 */
package stat;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/** The reading menu's show event. */
public class ReadingStat {
    public static void reportMenuShow(String bookName, String bookId, String menuType) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.block_type = "menu";
        data.block_name = menuType;
        Util.showEvent(data);
    }
}
