package com.vellelor.cata.akmh.online;

import com.vellelor.cata.akmh.AppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;
import ui.relatedbook.RelatedBook;
import ui.relatedbook.RelatedBookLoader;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A book's related books (RelatedBookLoader) from the stand-in server, then from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatedBooksTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    private final List<Object> answers = new ArrayList<>();

    private final RelatedBookLoader.LoadCallback callback = new RelatedBookLoader.LoadCallback() {
        @Override
        public void onSuccess(RelatedBook book) {
            answers.add(book);
        }

        @Override
        public void onFail() {
            answers.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Test
    public void relatedBooksLoadThenComeFromTheCacheForHalfAnHour() throws Exception {
        host.start(host.launcherIntent());
        write("related_books.json", "{'11': {'count': '2', 'list': [{'bookId': '21', 'bookName': 'Tides'}, {'bookId': '22', 'bookName': 'Salt'}]}}");
        RelatedBookLoader loader = new RelatedBookLoader();
        loader.load("11", callback);
        await(() -> answers.size() == 1);
        RelatedBook book = (RelatedBook) answers.get(0);
        assertEquals("2", book.count);
        assertEquals("Salt", book.list.get(1).bookName);
        assertEquals(1, server.hits("/zybk/api/book/relateting"));

        write("related_books.json", "{'11': {'count': '1', 'list': [{'bookId': '23', 'bookName': 'Later'}]}}");
        loader.load("11", callback);
        await(() -> answers.size() == 2);
        assertEquals("Tides", ((RelatedBook) answers.get(1)).list.get(0).bookName);
        assertEquals(1, server.hits("/zybk/api/book/relateting"));

        loader.load("0", callback);
        loader.load("99", callback);
        await(() -> answers.size() == 3);
        assertEquals("fail", answers.get(2));
        assertEquals(2, server.hits("/zybk/api/book/relateting"));
    }
}
