package app.date;

import com.torbedor.iReader.tools.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them.
 */
public class DateUtil {

    /** Today as "yyyy-MM-dd", by the server's clock once a response has told it. */
    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Util.getServerTimeOrPhoneTime()));
    }
}
