/*
 * Tests the reading-history list: each test starts from a reset adapter field and an emptied
 * history, then saves keys, pages through them newest first, removes one row, trims and clears. A
 * page is a "|"-separated string of "id,info" rows, and infos reduces it to the info parts.
 */
package com.vellelor.cata.akmh;

import com.torbedor.iReader.DB.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download5.HistoryManager;

import static org.junit.Assert.assertEquals;

/**
 * The history list over the book database's history table (no screen calls it).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void freshDatabase() {
        DBAdapter.instance = null;
        HistoryManager.getInstance().clearHistory();
    }

    /**
     * Keeps what follows the first comma of each row, so "4,d|1,a" gives "d a"; an empty page
     * splits into one empty row and gives "".
     */
    private String infos(String page) {
        StringBuilder infos = new StringBuilder();
        for (String row : page.split("\\|")) {
            infos.append(infos.length() == 0 ? "" : " ").append(row.isEmpty() ? "" : row.split(",", 2)[1]);
        }
        return infos.toString();
    }

    @Test
    public void aRepeatedKeyBecomesNewestAndTheListPagesRemovesClearsAndTrims() {
        HistoryManager history = HistoryManager.getInstance();
        // Saving "a" again moves it to the newest place instead of adding a second row, so the
        // list is d a c b, newest first.
        for (String key : new String[]{"a", "b", "c", "a", "d"}) {
            history.saveHistory(key, 3);
        }
        assertEquals("d a c", infos(history.getHistoryPage(3, 1)));
        // Page 2 at three rows a page holds only the fourth row.
        assertEquals("b", infos(history.getHistoryPage(3, 2)));

        // The id is the text before the first comma of the only row on a one-row page.
        int newest = Integer.parseInt(history.getHistoryPage(1, 1).split(",")[0]);
        history.removeHistory(newest);
        assertEquals("a c b", infos(history.getHistoryPage(10, 1)));

        history.saveHistory("e", 2);
        // After "e" is saved and the list is trimmed, only e and a remain.
        history.trimHistory();
        assertEquals("e a", infos(history.getHistoryPage(10, 1)));

        history.clearHistory();
        assertEquals("", history.getHistoryPage(10, 1));
    }
}
