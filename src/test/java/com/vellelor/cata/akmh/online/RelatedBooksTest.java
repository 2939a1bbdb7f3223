/*
 * Robolectric tests of two separate pieces. First, RelatedBookLoader: its first load comes from
 * StandInServer and a repeat comes from its cache; ids "0" and "99" lead to one more request and a
 * failure. Second, ChapterRewardPageLayout: it draws reward days and tags from a
 * ChapterRecommendBean parsed with fastjson, including short and null data. The loader's callback
 * appends each result to answers, either the RelatedBook or the string "fail", so the tests wait
 * on the list's size.
 */
package com.vellelor.cata.akmh.online;

import com.vellelor.cata.akmh.AppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.chaprec.ChapterRewardPageLayout;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import recommend.ChapterRecommendBean;
import server.StandInServer;
import ui.relatedbook.RelatedBook;
import ui.relatedbook.RelatedBookLoader;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A book's related books (RelatedBookLoader) from the stand-in server, then from the cache; the
 * chapter-end reward card and tags.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatedBooksTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    private final List<Object> answers = new ArrayList<>();

    /**
     * onSuccess and onFail both append to answers, so the order of answers is the order of
     * callbacks.
     */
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
        // The app is started so the loader has a running application before it makes requests.
        host.start(host.launcherIntent());
        write("related_books.json", "{'11': {'count': '2', 'list': [{'bookId': '21', 'bookName': 'Tides'}, {'bookId': '22', 'bookName': 'Salt'}]}}");
        RelatedBookLoader loader = new RelatedBookLoader();
        loader.load("11", callback);
        await(() -> answers.size() == 1);
        RelatedBook book = (RelatedBook) answers.get(0);
        assertEquals("2", book.count);
        assertEquals("Salt", book.list.get(1).bookName);
        assertEquals(1, server.hits("/zybk/api/book/relateting"));

        // The server's data changes but the hit count stays at 1 and the old book comes back, so
        // this second answer comes from the cache.
        write("related_books.json", "{'11': {'count': '1', 'list': [{'bookId': '23', 'bookName': 'Later'}]}}");
        loader.load("11", callback);
        await(() -> answers.size() == 2);
        assertEquals("Tides", ((RelatedBook) answers.get(1)).list.get(0).bookName);
        assertEquals(1, server.hits("/zybk/api/book/relateting"));

        // Across these two loads only one more request reaches the server and the third answer is
        // a failure; the wait ends at three answers.
        loader.load("0", callback);
        loader.load("99", callback);
        await(() -> answers.size() == 3);
        assertEquals("fail", answers.get(2));
        assertEquals(2, server.hits("/zybk/api/book/relateting"));
    }

    private static String day(ChapterRewardPageLayout card, int i, int id) {
        // Reads the text of the view with the given id inside the i-th day item.
        return ((TextView) card.dayItemsLayout.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void theRewardCardDrawsItsDaysAndTags() {
        // There are six milestones, at chapters 1 to 6 with 10 to 60 coins. Single quotes are
        // turned into double ones before parsing.
        String items = "'rewardItems': [{'chapter': 1, 'coins': 10}, {'chapter': 2, 'coins': 20}, {'chapter': 3, 'coins': 30}, {'chapter': 4, 'coins': 40}, {'chapter': 5, 'coins': 50}, {'chapter': 6, 'coins': 60}]";
        ChapterRecommendBean bean = JSON.parseObject(("{'tags': [{'name': 'Sea', 'url': '/t/1'}, {'name': 'Ships', 'url': '/t/2'}],"
                + " 'chapterActInfo': {'readChapters': 3, 'receivedChapters': 1, 'rewardToday': true, 'bookRewardable': true, " + items + "}}").replace('\'', '"'), ChapterRecommendBean.class);
        ChapterRewardPageLayout card = new ChapterRewardPageLayout(RuntimeEnvironment.getApplication());
        card.setData(bean);

        // With 3 chapters read and 1 received, the 50 coins match chapters 2 and 3 (20 + 30).
        assertEquals("已读3章·可领50金币", card.titleView.getText().toString());
        assertEquals("全部领取", card.actionButton.getText().toString());
        // Six milestones give five day items, and the first is tagged as received.
        assertEquals(5, card.dayItemsLayout.getChildCount());
        assertEquals("+10", day(card, 0, R.id.iv_first_num));
        assertEquals("已读3章", day(card, 2, R.id.id_tv_desc));
        assertEquals("阅读5章", day(card, 4, R.id.id_tv_desc));
        assertEquals("isReceived", card.dayItemsLayout.getChildAt(0).findViewById(R.id.iv_icon).getTag());
        assertEquals(2, card.tagViewGroup.getChildCount());
        assertEquals("Ships", ((TextView) card.tagViewGroup.getChildAt(1)).getText().toString());

        // Far on with fewer than five milestones, and no data at all: the card still draws.
        bean.chapterActInfo.readChapters = 8;
        bean.chapterActInfo.rewardItems.subList(3, 6).clear();
        card.setData(bean);
        assertEquals(3, card.dayItemsLayout.getChildCount());
        assertEquals("翻倍", day(card, 2, R.id.iv_first_num));
        card.setData(null);
        assertEquals(View.GONE, card.tagContainer.getVisibility());
    }
}
