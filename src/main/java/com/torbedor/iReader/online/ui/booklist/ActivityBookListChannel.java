/*
 * Builds the whole screen in code: an id field with an open button, a title line, a message line,
 * a like-and-collect row hidden until a page arrives, and a scrolling column of books whose last
 * child is always the More button. open resets the state and asks for the first page. pageListener
 * appends each page's books and counts pages. listener wraps every request, so answers are parsed
 * on the handler and either reach a BodyHandler or set the message line. bookListId, page and
 * ownList are shared between button clicks and answers.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.vellelor.cata.akmh.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.booklist.net.BookListApi;
import network.HttpListener;

/**
 * The book-list channel page: a book list by its id, through BookListApi, its books a page at a
 * time ("More" fetches the next); the list can be liked and collected, and its owner deletes
 * books from it. A list the server does not know, or a failed request, shows the message.
 */
public class ActivityBookListChannel extends ActivityBase {
    public final BookListApi api = new BookListApi();
    public EditText idInput;
    public TextView titleView;
    public TextView messageView;
    public LinearLayout booksView;
    public Button moreButton;
    public Button likeButton;
    public Button collectButton;
    /**
     * Set by open and used by every like, collect, More and delete request that follows.
     */
    public String bookListId;
    /**
     * Counts the pages received. It is 0 after open and 1 after the first answer, so More then
     * asks for page 2.
     */
    public int page;
    /**
     * Set again from "owner" on each page answer, and read only when book rows are built, so it
     * decides the delete buttons of that page's rows.
     */
    public boolean ownList;

    /** What to do with the body of an answer whose code is 0. */
    private interface BodyHandler {
        void onBody(JSONObject body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(this);
        idInput = new EditText(this);
        idInput.setHint(R.string.booklist_id_hint);
        idInput.setSingleLine(true);
        top.addView(idInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The text is trimmed, and open ignores an empty id.
        button(R.string.booklist_open, top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(idInput.getText().toString().trim());
            }
        });
        root.addView(top);
        titleView = new TextView(this);
        root.addView(titleView);
        messageView = new TextView(this);
        root.addView(messageView);
        LinearLayout actions = new LinearLayout(this);
        likeButton = button(R.string.booklist_like, actions);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.likeBookList(bookListId, listener(new BodyHandler() {
                    @Override
                    public void onBody(JSONObject body) {
                        messageView.setText(getString(R.string.booklist_liked, body.optInt("count")));
                    }
                }));
            }
        });
        collectButton = button(R.string.booklist_collect, actions);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.addBookListToCollect(bookListId, listener(new BodyHandler() {
                    @Override
                    public void onBody(JSONObject body) {
                        messageView.setText(R.string.booklist_collected);
                    }
                }));
            }
        });
        // The row stays hidden until a page answer shows it, so like and collect are not offered
        // before bookListId is set.
        actions.setVisibility(View.GONE);
        root.addView(actions);
        booksView = new LinearLayout(this);
        booksView.setOrientation(LinearLayout.VERTICAL);
        // More is the first child added to booksView; rows are always inserted before the last
        // child, so it stays at the bottom.
        moreButton = button(R.string.booklist_more, booksView);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.getBookListDetailPage(bookListId, page + 1, null, pageListener());
            }
        });
        moreButton.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(booksView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Creates a button with the text resource and adds it to the parent; the button is returned so
     * the caller can set its listener.
     */
    private Button button(int text, LinearLayout parent) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    /** Shows the list of the id from its first page. */
    public void open(String id) {
        if (id.isEmpty()) {
            return;
        }
        bookListId = id;
        page = 0;
        // Removes every child except the last one, the More button: with 3 book rows and More,
        // removeViews(0, 3) leaves only More.
        booksView.removeViews(0, booksView.getChildCount() - 1);
        titleView.setText("");
        messageView.setText("");
        ((View) likeButton.getParent()).setVisibility(View.GONE);
        api.getBookListDetail(id, null, pageListener());
    }

    private HttpListener pageListener() {
        return listener(new BodyHandler() {
            @Override
            public void onBody(JSONObject body) {
                // page grows on every successful answer, even one with no books.
                page++;
                titleView.setText(body.optString("name"));
                // Compares the owner with the account's user name; the result applies to the rows
                // built from this answer.
                ownList = Account.getInstance().getUserName().equals(body.optString("owner"));
                ((View) likeButton.getParent()).setVisibility(View.VISIBLE);
                JSONArray books = body.optJSONArray("books");
                int count = books == null ? 0 : books.length();
                for (int i = 0; i < count; i++) {
                    addBookRow(books.optJSONObject(i));
                }
                // A page with fewer books than BookListApi.PAGE_SIZE is taken as the last one and
                // hides More. A full page keeps More visible, even if the next page turns out to
                // be empty.
                moreButton.setVisibility(count < BookListApi.PAGE_SIZE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** A book of the list: its name, and for the owner a button that deletes it from the list. */
    private void addBookRow(final JSONObject book) {
        final LinearLayout row = new LinearLayout(this);
        TextView name = new TextView(this);
        name.setText(book.optString("book_name"));
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (ownList) {
            button(R.string.booklist_delete_book, row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    api.deleteBookFromBookList(bookListId, book.optString("id"), listener(new BodyHandler() {
                        @Override
                        public void onBody(JSONObject body) {
                            // The row is removed only after the server answers with code 0 and a
                            // body; otherwise it stays and the message line explains.
                            booksView.removeView(row);
                        }
                    }));
                }
            });
        }
        // Inserting at childCount - 1 puts the row just above the More button.
        booksView.addView(row, booksView.getChildCount() - 1);
    }

    /**
     * Hands an answer to the page on the main thread: the body when its code is 0, else the
     * server's message (or the network error) in the message line.
     */
    private HttpListener listener(final BodyHandler handler) {
        return new HttpListener() {
            @Override
            public void onHttpEvent(final int event, final Object data) {
                // All handling runs in a Runnable posted to getHandler(), so the page's views are
                // touched from that handler's thread; event and data are final so the Runnable can
                // read them.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject answer = null;
                        try {
                            // Only event 5 is parsed as a JSON string. Any other event, or text
                            // that is not JSON (which is logged), leaves answer null.
                            answer = event == 5 ? new JSONObject((String) data) : null;
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        // The code must be exactly 0 and "body" must be an object; a missing code
                        // reads as -1 and fails.
                        if (answer != null && answer.optInt("code", -1) == 0 && answer.optJSONObject("body") != null) {
                            handler.onBody(answer.optJSONObject("body"));
                        } else if (answer != null && answer.optString("msg").length() > 0) {
                            messageView.setText(answer.optString("msg"));
                        } else {
                            // An event 5 without a usable answer shows the load error; any other
                            // event shows the network error.
                            messageView.setText(event == 5 ? R.string.booklist_load_error : R.string.tip_net_error);
                        }
                    }
                });
            }
        };
    }
}
