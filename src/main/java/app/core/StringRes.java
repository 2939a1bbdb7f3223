/*
 * Loads four texts from the app's string resources once, at class initialization; the constants
 * keep those values afterwards, whatever later configuration changes.
 */
package app.core;

import com.torbedor.iReader.app.APP;
import com.vellelor.cata.akmh.R;

/**
 * Texts that the download and order jobs show.
 */
public class StringRes {
    public static final String LOADING = APP.getString(R.string.orders_loading);
    public static final String BOOK_IS_DOWNLOADED = APP.getString(R.string.orders_book_is_downloaded);
    public static final String TIP_DOWNLOAD = APP.getString(R.string.orders_tip_download);
    public static final String TIP_PACK_ORDERED = APP.getString(R.string.orders_tip_pack_ordered);
}
