/*
 * Tests book lists, price reminders, reading coin rewards and the shelf's gift popup against the
 * Backend server, with alice logged in before each test. Server data is written as JSON files
 * before a screen or API call reads it. Screens are reached through routeTo, which opens the shelf
 * with a splash link carrying an action and data and then starts the first other activity the
 * shelf asked for. API calls go through body, which waits for the listener's answer and returns
 * its parsed body, while buttons are found by their label through tapButton.
 */
package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.booklist.net.BookListApi;
import app.bookshelf.reward.RewardCoinFragment;
import app.shelf.PriceRemindManager;
import gift.GiftInfo;
import gift.GiftParser;
import gift.GiftPopupController;
import login.LoginHelper;
import network.Callback2;
import network.HttpListener;
import network.ResultListener;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Book lists, price reminders, coin rewards and the shelf's gift popup against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {
    /**
     * JUnit makes a new instance per test, so each test has its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // The Backend is started before every test but stopped only once, after the class.
        Backend.start();
        // Logs in as alice with session s1; the price reminder data is keyed by alice, and she is
        // the expected user name on supplement books.
        Account.getInstance().onLogin("alice", "s1");
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** Posts through the API and waits for the answer's body. */
    private static JSONObject body(java.util.function.Consumer<HttpListener> call) throws Exception {
        // Only event 5 counts as an answer; any other event is stored as an AssertionError naming
        // the event and its data, and rethrown here on the test thread so it fails the test rather
        // than being raised inside the listener.
        final List<Object> answers = new ArrayList<>();
        call.accept(new HttpListener() {
            public void onHttpEvent(int event, Object data) {
                answers.add(event == 5 ? data : new AssertionError("event " + event + " " + data));
            }
        });
        await(() -> !answers.isEmpty());
        if (answers.get(0) instanceof AssertionError) {
            throw (AssertionError) answers.get(0);
        }
        // The answer arrives as a JSON string, and only its body object is returned.
        return new JSONObject((String) answers.get(0)).getJSONObject("body");
    }

    /**
     * Looks at the next started activity both of the given activity and of the application, since
     * a screen may be started from either context. Each getNextStartedActivity call takes that
     * intent off its list. The text may appear in the intent's URI or in its url extra;
     * String.valueOf makes a missing extra the text "null" instead of failing.
     */
    private static boolean startedIntentMentions(Activity activity, String text) {
        for (Intent intent : new Intent[]{shadowOf(activity).getNextStartedActivity(),
                shadowOf(APP.getAppContext().getApplicationContext() instanceof android.app.Application
                        ? (android.app.Application) APP.getAppContext() : null).getNextStartedActivity()}) {
            if (intent != null && (intent.toUri(0).contains(text) || String.valueOf(intent.getStringExtra("url")).contains(text))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The home screen opened with a splash link (action and data as the router reads them), and
     * the screen that the router starts from it.
     */
    private Activity routeTo(String data, String action) {
        // The data's single quotes become double quotes before being passed, so the router reads
        // valid JSON.
        host.start(new Intent(host.app, ActivityBookShelf.class).setData(Uri.parse("splash://welcome"))
                .putExtra("action", action).putExtra("data", data.replace('\'', '"')));
        Intent next;
        // Skips intents that restart the shelf itself and starts the first other screen, failing
        // if the shelf asked for none.
        while ((next = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (!next.getComponent().getClassName().equals(ActivityBookShelf.class.getName())) {
                return host.start(next);
            }
        }
        throw new AssertionError("nothing started");
    }

    private static Fragment page(Activity host) {
        // Assumes the screen holds its page as the first fragment of the support fragment manager.
        return ((FragmentActivity) host).getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void theBookListPageShowsAListsBooksPageByPageLikesCollectsAndSaysWhenAListIsUnknown() throws Exception {
        // Builds twelve books with ids and names 1 to 12.
        StringBuilder books = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            books.append(i > 1 ? "," : "").append("{'id':'").append(i).append("','book_name':'Book ").append(i).append("'}");
        }
        write("booklists.json", "{'7':{'name':'Summer reads','owner':'alice','books':[" + books + "]}}");
        final ActivityBookListChannel page = (ActivityBookListChannel) routeTo("{}", "104");

        page.idInput.setText("7");
        tapButton(page, R.string.booklist_open);
        // With twelve books the first page fills 11 children of the list view and leaves the more
        // button visible.
        await(() -> page.booksView.getChildCount() == 11);
        assertEquals("Summer reads", page.titleView.getText().toString());
        assertEquals(View.VISIBLE, page.moreButton.getVisibility());
        page.moreButton.performClick();
        // Loading the next page brings the list to 13 children, and with no further pages the more
        // button hides.
        await(() -> page.booksView.getChildCount() == 13);
        assertEquals(View.GONE, page.moreButton.getVisibility());

        page.likeButton.performClick();
        // The like answer gives a count of 1, formatted into the liked message.
        await(() -> page.messageView.getText().toString().equals(page.getString(R.string.booklist_liked, 1)));
        page.collectButton.performClick();
        await(() -> page.messageView.getText().toString().equals(page.getString(R.string.booklist_collected)));
        ((ViewGroup) page.booksView.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the second child of the first row deletes that book, dropping the list from 13
        // to 12 children.
        await(() -> page.booksView.getChildCount() == 12);
        page.idInput.setText("7");
        tapButton(page, R.string.booklist_open);
        // Reopening the list shows the first page again, now starting at Book 2 since Book 1 was
        // deleted.
        await(() -> page.booksView.getChildCount() == 11);
        assertEquals("the deleted book is gone from the list", "Book 2",
                ((TextView) ((ViewGroup) page.booksView.getChildAt(0)).getChildAt(0)).getText().toString());

        // Id 99 is not in the file, so the page shows the unknown-list message and is left with
        // one child.
        page.idInput.setText("99");
        tapButton(page, R.string.booklist_open);
        await(() -> page.messageView.getText().toString().equals("no such book list"));
        assertEquals(1, page.booksView.getChildCount());
    }

    private static void tapButton(Activity activity, int text) {
        // Searches only touchable views under the window's decor view and compares rendered label
        // text, failing with a named error when no button matches.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(activity.getString(text))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(text));
    }

    @Test
    public void bookListsListTheirBooksTakeSupplementBooksAndComments() throws Exception {
        // The list's owner is bob, while the requests are made as alice.
        write("booklists.json", "{'7':{'name':'Summer reads','owner':'bob','books':[{'id':'1','book_name':'Sea'},{'id':'2','book_name':'Sun'}]}}");
        final BookListApi api = new BookListApi();

        JSONObject detail = body(l -> api.getBookListDetail("7", null, l));
        assertEquals("Summer reads", detail.getString("name"));
        assertEquals(2, detail.getJSONArray("books").length());

        final List<Integer> counts = new ArrayList<>();
        // Adds book 55 to list 7; a failure records the negated code, so it cannot match the
        // expected count of 1.
        api.operateBookInBookList(new Callback2(), "add", "7", "55", new ResultListener() {
            public void onSuccess(JSONObject b) {
                counts.add(b.optInt("count"));
            }

            public void onFail(int code, String message) {
                counts.add(-code);
            }
        });
        await(() -> !counts.isEmpty());
        assertEquals(1, (int) counts.get(0));
        // The added book appears as a supplement on the first page, credited to the logged-in user
        // alice.
        JSONArray supplements = body(l -> api.getSupplementBooksPage("7", 1, l)).getJSONArray("list");
        assertEquals("55", supplements.getJSONObject(0).getString("id"));
        assertEquals("alice", supplements.getJSONObject(0).getString("user_name"));

        // The reply's ampersand has to survive the request and come back unchanged in the comment
        // list.
        body(l -> api.submitReply("7", "A fine list & more", null, null, l));
        JSONArray comments = body(l -> api.getCommentList("7", 1, l)).getJSONArray("list");
        assertEquals("A fine list & more", comments.getJSONObject(0).getString("content"));
    }

    @Test
    public void cancelledRequestsDropTheirResults() throws Exception {
        write("booklists.json", "{'7':{'name':'Summer reads','books':[]}}");
        BookListApi api = new BookListApi();
        final List<String> heard = new ArrayList<>();
        Callback2 binder = new Callback2();
        // The stand-in answers under its own lock: holding it, the answer comes only after the cancel.
        synchronized (Backend.server) {
            // The like request is sent while the lock is held, so the server cannot answer it yet.
            api.operateBookList(binder, "like", "7", new ResultListener() {
                public void onSuccess(JSONObject b) {
                    heard.add("ok");
                }

                public void onFail(int code, String message) {
                    heard.add("fail");
                }
            });
            api.cancelAll();
            // Polls for up to 10 seconds until the server has seen the request, so the cancel is
            // known to precede the answer and the request did reach the server.
            for (long end = System.currentTimeMillis() + 10000; Backend.server.hits("/zyus/booklist/operate") == 0; Thread.sleep(10)) {
                assertTrue("the request reaches the server", System.currentTimeMillis() < end);
            }
        }
        // Waits until the HTTP executor is idle, meaning the answer has been handled; the cast
        // assumes that executor is a ThreadPoolExecutor.
        await(() -> ((java.util.concurrent.ThreadPoolExecutor) HttpChannel.EXECUTOR).getActiveCount() == 0);
        // After the cancel, the binder is released and neither success nor failure is reported.
        assertTrue(binder.isReleased());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void priceRemindersOfferReadingOrPayingAsEachItemSays() throws Exception {
        // Book 601 costs 0 and 602 costs 30.5, so each item chooses its action from its price:
        // read now with the free label, or pay now with the current price.
        write("price_remind.json", "{'alice':[{'bookId':601,'bookName':'Cheap Days','price':0,'remindPrice':5,'owned':false},"
                + "{'bookId':602,'bookName':'Dear Nights','price':30.5,'remindPrice':10,'owned':false}]}");
        // Only cheap.txt is put on the server, the one file the read action downloads.
        write("books.json", "{'601':{'bookName':'Cheap Days','file':'cheap.txt'},'602':{'bookName':'Dear Nights','file':'dear.txt'}}");
        writeBytes("files/cheap.txt", "cheap".getBytes("UTF-8"));
        Activity activity = routeTo("{'url':'page://PriceRemindFragment'}", "1");
        final PriceRemindFragment fragment = (PriceRemindFragment) page(activity);
        await(() -> fragment.listView.getChildCount() == 2);

        PriceRemindItem free = (PriceRemindItem) fragment.listView.getChildAt(0);
        PriceRemindItem paid = (PriceRemindItem) fragment.listView.getChildAt(1);
        assertEquals(activity.getString(R.string.price_remind_readnow), free.actionView.getText().toString());
        assertEquals(activity.getString(R.string.chapter_free), free.priceView.getText().toString());
        assertEquals(activity.getString(R.string.price_remind_pay_now), paid.actionView.getText().toString());
        // The 30.5 price is shown in the price text as "30".
        assertEquals(activity.getString(R.string.price_remind_cur_price, "30"), paid.priceView.getText().toString());

        free.actionView.performClick();
        // Reading the free book stores cheap.txt in the book directory and adds it to the
        // database.
        await(() -> DBAdapter.getInstance().queryBook(PATH.getBookDir() + "cheap.txt") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        paid.actionView.performClick();
        // Paying starts a screen whose intent names the pay action for book 602.
        assertTrue(startedIntentMentions(activity, "Pay.Book&bid=602"));
    }

    @Test
    public void leavingThePriceRemindersLeavesTheManagerNoListenerOfTheClosedPage() throws Exception {
        write("price_remind.json", "{'alice':[{'bookId':601,'bookName':'Cheap Days','price':0,'remindPrice':5,'owned':false}]}");
        Activity activity = routeTo("{'url':'page://PriceRemindFragment'}", "1");
        final PriceRemindFragment fragment = (PriceRemindFragment) page(activity);
        await(() -> fragment.listView.getChildCount() == 1);
        // While the page is shown, the manager's listener is that page's presenter, checked by
        // identity.
        assertTrue(PriceRemindManager.getInstance().listener == fragment.presenter);

        host.back();
        assertTrue(activity.isDestroyed());
        // Going back destroys the activity, and the manager's listener is cleared with it.
        assertNull(PriceRemindManager.getInstance().listener);
    }

    @Test
    public void coinRewardsListEachTaskWithItsCoinsMinutesAndWhetherItWasGiven() throws Exception {
        // The four tasks need 5, 10, 20 and 30 minutes and alice has read 12, so the first two are
        // complete and the last two are not.
        write("read_reward.json", "{'tasks':[{'amount':10,'progressTo':5},{'amount':20,'progressTo':10},{'amount':30,'progressTo':20},"
                + "{'amount':40,'progressTo':30}],'users':{'alice':{'minutes':12}}}");
        RecyclerView list = ((RewardCoinFragment) page(routeTo("{'url':'page://RewardCoinFragment'}", "1"))).listView;
        await(() -> list.getChildCount() == 4);

        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        View last = list.getChildAt(3);
        // Each row shows its task's coin amount and its minutes value as text.
        assertEquals("10", ((TextView) first.findViewById(R.id.tv_coin_num)).getText().toString());
        assertEquals("5分钟", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("12 minutes read", View.VISIBLE, first.findViewById(R.id.iv_complete_icon).getVisibility());
        // The third task needs 20 minutes, more than the 12 read, so its complete icon stays
        // hidden.
        assertEquals(View.GONE, third.findViewById(R.id.iv_complete_icon).getVisibility());
        // The first row shows its view_first marker, and the last row shows view_end while hiding
        // view_right.
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_first).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.view_end).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.view_right).getVisibility());
    }

    @Test
    public void theShelfGiftPopupShowsItsSavedImageAsksForLoginAndRemembersClosing() throws Exception {
        // Clears the account's user name and session, so pressing the popup's action has to ask
        // for a login first.
        Account.instance.userName = "";
        Account.instance.sessionKey = "";
        // A 40 by 30 PNG is stored as the gift image, so its width can be checked after the popup
        // loads it.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        writeBytes("files/gift.png", png.toByteArray());
        // The gift is set to pop up, with a time of 3600 and the image file above.
        write("gift.json", "{'image':'gift.png','isPop':true,'time':3600}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookShelfFragment shelf = new BookShelfFragment();
        // The shelf is hosted in a plain FragmentActivity, and commitNow adds it at once, before
        // the popup is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shelf).commitNow();

        final GiftPopupController popup = shelf.giftPopup;
        Backend.awaitTimed(popup::isShowing);
        GiftInfo gift = popup.gift;
        // The image is saved to a local file before being shown, and the loaded bitmap keeps the
        // 40-pixel width.
        assertTrue("image saved", FILE.isExist(gift.imagePath));
        assertEquals(40, popup.dialog.bitmap.getWidth());

        // Without a login, the action starts the login activity and marks the gift as waiting for
        // login.
        popup.dialog.actionButton.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginHelper.LOGIN_ACTIVITY, login.getComponent().getClassName());
        assertTrue(popup.isLoginPending());
        // Logging in and idling the main looper for a second lets the pending gift request start
        // its get_gift screen.
        Account.getInstance().onLogin("alice", "s1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(startedIntentMentions(activity, "pk=get_gift"));

        // Closing hides the popup and records the close for alice only, so bob is unaffected and
        // this gift is no longer offered.
        popup.dialog.closeButton.performClick();
        assertFalse(popup.isShowing());
        assertTrue(GiftParser.isGiftClosed("alice"));
        assertFalse("per user", GiftParser.isGiftClosed("bob"));
        assertFalse(GiftPopupController.canShowGift(gift));
    }
}
