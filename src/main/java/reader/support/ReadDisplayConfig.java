/*
 * Each getter reads its colour resource on every call and passes it through Util.getNightColor,
 * caching nothing.
 */
package reader.support;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.akmh.R;

/**
 * The reader's panel colours, darker in night mode.
 */
public class ReadDisplayConfig {
    public static int getSecondaryTextColor() {
        return Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
    }

    public static int getListBgColor() {
        return Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
    }
}
