package common;

import com.torbedor.iReader.tools.LOG;

/**
 * Keeps which home page the user is on (1 shelf, 3 listen, 4 VIP, 5 mine, 6 store, 7 category,
 * 8 live, 9 welfare) and the one before it, for page-view reports.
 */
public class PageTracker {
    public static volatile int currentPage;
    public static volatile int lastPage;

    public static void trackPage(int page) {
        if (page != currentPage) {
            lastPage = currentPage;
            currentPage = page;
        }
        LOG.I("PageTracker", "page " + page + " (from " + lastPage + ")");
    }
}
