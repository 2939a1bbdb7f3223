/*
 * Builds the page view in code: a text view that takes the free height, with a bar of buttons
 * under it that scrolls sideways. Every page change goes through showPage, which reads the core's
 * current page text, paints the saved highlights it can find in that text, and tells the book
 * holder when the chapter index changes. bookHolder must be set before the view is created,
 * because onCreateView uses it at once. The notes, ideas and sleep dialogs are built again on each
 * tap, while the chapter panel and idea loader are created on first use and reused. Listen mode
 * calls back through the Viewer methods, which replace the page text with the sentence being read,
 * marked.
 */
package com.torbedor.iReader.read.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Tws.TWSManager;
import com.vellelor.cata.akmh.R;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.cloud.NoteCloudManager;
import app.feedback.IdeaCacheManager;
import app.feedback.IdeaStore;
import app.notes.info.NoteListCallback;

import epub.chapter.LayoutBook;
import notes.holder.LocalNoteViewHolder;
import notes.listener.NoteItemListener;
import reader.chaplist.CartoonFloatMessages;
import reader.chaplist.IdeaDataSet;
import reader.chaplist.ListAdapterBase;
import reader.chaplist.ReadChapterPanel;
import reader.highlight.BookHighLightMap;
import reader.highlight.Idea;
import reader.highlight.IdeaItem;
import reader.highlight.ParagraphHighLights;
import reader.tws.AlarmClockHelper;
import reader.tws.TwsSentence;

/**
 * The reader's page: the text of the page the book's core shows, with buttons to the previous and
 * the next page and one that bookmarks the page; the saved highlights of the page's chapter show
 * marked in their colours.
 */
public class BookBrowserFragment extends Fragment implements TWSManager.Viewer, CartoonFloatMessages {
    /**
     * Set by the owning activity before the fragment is committed; onCreateView dereferences it on
     * its first line, so it must not be null then.
     */
    public LayoutBook bookHolder;
    /**
     * Holds one page of text at a time; showPage and onTwsHighlight both replace its whole text.
     */
    public TextView mPageView;
    /** The book's saved highlights by chapter and paragraph; the page marks those it shows. */
    public BookHighLightMap mHighLights;
    /**
     * Created on the first tap of the ideas button together with mIdeaCache, and kept for the
     * fragment's life so that chapters already fetched stay in the loader's cache.
     */
    public ReaderIdeaLoader mIdeaLoader;
    /** Keeps the idea counts of the chapter and those beside it in memory, the others in the database. */
    public IdeaCacheManager mIdeaCache;
    public IdeaListAdapter mIdeaAdapter;
    public AlertDialog mIdeaDialog;
    public RecyclerView mNoteList;
    public AlertDialog mNoteMenu;

    /** Listen mode (an online book): its manager, and the line that shows its state. */
    public TWSManager mTwsManager;
    /**
     * Created only when the book's mBookID is positive, next to the listen buttons; otherwise it
     * stays null.
     */
    public TextView mListenStatus;

    /** The chapter, bookmark and note panel; the chapter the page last showed. */
    public ReadChapterPanel mChapterPanel;
    /**
     * Starts at -1 before any page has shown; showPage compares the core's chapter index with it
     * so that each chapter change is reported to the book holder once.
     */
    public int mOpenedChapter = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt from the book item each time the view is created, so it holds the highlights
        // saved at that moment; restoreNotes later replaces it and note deletes edit it.
        mHighLights = new BookHighLightMap(bookHolder.mBook);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mPageView = new TextView(getActivity());
        mPageView.setTextSize(LayoutBook.TEXT_SIZE_DP);
        // A height of 0 with weight 1 lets the page fill whatever height the button bar and the
        // status line leave.
        root.addView(mPageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(getActivity());
        // The buttons keep their width; the bar scrolls sideways to those past the screen's edge.
        HorizontalScrollView bar = new HorizontalScrollView(getActivity());
        bar.addView(buttons);
        root.addView(bar);
        Button prev = new Button(getActivity());
        prev.setText(R.string.read_prev_page);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The core reports whether it turned; the text is redrawn only when it did, so a
                // tap with no page to turn to leaves the view unchanged.
                if (bookHolder.mLayoutCore.onPrevPage()) {
                    showPage();
                }
            }
        });
        buttons.addView(prev);
        Button next = new Button(getActivity());
        next.setText(R.string.read_next_page);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookHolder.mLayoutCore.onNextPage()) {
                    showPage();
                }
            }
        });
        buttons.addView(next);
        Button mark = new Button(getActivity());
        mark.setText(R.string.read_add_mark);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
        buttons.addView(mark);
        Button ideas = new Button(getActivity());
        ideas.setText(R.string.read_ideas);
        ideas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeas();
            }
        });
        buttons.addView(ideas);
        // Listen and sleep-timer buttons, and the status line, exist only for books with a
        // positive mBookID; for ids of 0 or below, onTwsStatus is never reached because no
        // TWSManager is ever created.
        if (bookHolder.mBook.mBookID > 0) {
            addListenButtons(buttons);
            mListenStatus = new TextView(getActivity());
            root.addView(mListenStatus);
        }
        Button notes = new Button(getActivity());
        notes.setText(R.string.read_notes);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotes();
            }
        });
        buttons.addView(notes);
        Button chapters = new Button(getActivity());
        chapters.setText(R.string.read_chapters);
        chapters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChapters();
            }
        });
        buttons.addView(chapters);
        // The first page shows at once with the local highlights; the cloud restore may redraw it
        // later with the restored ones.
        showPage();
        restoreNotes();
        return root;
    }

    /** The book's notes in the cloud come back into it (signed in, auto-cloud on); the page shows them. */
    public void restoreNotes() {
        // The callback's redraw is posted to the page view so it runs on the UI thread; isAdded
        // skips it if the fragment has been removed in the meantime.
        NoteCloudManager.getInstance().restoreBook(bookHolder.mLayoutCore, bookHolder.mBook.mBookID, new NoteListCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                mPageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // The map is rebuilt rather than edited so that highlights restored
                            // into the book item are read back in.
                            mHighLights = new BookHighLightMap(bookHolder.mBook);
                            showPage();
                        }
                    }
                });
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * Lists the book's notes (its highlights and their ideas, newest first) as note rows; a tap on
     * a row opens its note menu (the chapter panel's).
     */
    public void showNotes() {
        // The data set gathers the book's notes; when it is empty only a toast shows and no dialog
        // is built.
        final IdeaDataSet dataSet = new IdeaDataSet(getActivity(), bookHolder, this);
        if (dataSet.getIdeaList().isEmpty()) {
            APP.showToast(R.string.read_no_notes);
            return;
        }
        mNoteList = new RecyclerView(getActivity());
        mNoteList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A tap opens this fragment's delete menu; a long press opens the chapter panel first,
        // because showChapters creates mChapterPanel on first use and the panel's note menu needs
        // it.
        final NoteItemListener listener = new NoteItemListener() {
            @Override
            public void onClick(int position) {
                showNoteMenu(dataSet, position);
            }

            @Override
            public void onLongClick(int position) {
                showChapters();
                mChapterPanel.showNoteMenu(getActivity(), dataSet.getIdeaList().get(position), position);
            }
        };
        final RecyclerView.Adapter<LocalNoteViewHolder> adapter = new RecyclerView.Adapter<LocalNoteViewHolder>() {
            @Override
            public LocalNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LocalNoteViewHolder holder = new LocalNoteViewHolder(getActivity(), dataSet);
                holder.setListener(listener);
                return holder;
            }

            @Override
            public void onBindViewHolder(LocalNoteViewHolder holder, int position) {
                // Rows read the data set's list live, so removals made through the data set are
                // picked up on the next bind.
                holder.bind(dataSet.getIdeaList().get(position), position);
            }

            @Override
            public int getItemCount() {
                return dataSet.getIdeaList().size();
            }
        };
        // The data set calls this after its items change, for example when showNoteMenu removes a
        // note, so the open dialog's list redraws.
        dataSet.setOnChanged(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        mNoteList.setAdapter(adapter);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.read_notes).setView(mNoteList).show();
    }

    /** Opens the chapter panel over the page: the book's chapters (the one read selected) and bookmarks. */
    public void showChapters() {
        // The panel is created once and reused; this fragment is its callback, receiving
        // onItemClick and onItemLongClick.
        if (mChapterPanel == null) {
            mChapterPanel = new ReadChapterPanel(getActivity());
            mChapterPanel.setChapterCallback(this);
        }
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The panel draws on white with the page's text colour, takes the screen's full width and
        // three quarters of its height: a 1920-pixel-tall screen gives 1920 * 3 / 4 = 1440 pixels.
        mChapterPanel.showChapterList(((ActivityBase) getActivity()).mControl, bookHolder, bookHolder.mLayoutCore,
                new RenderConfig(0xFFFFFFFF, mPageView.getCurrentTextColor()), metrics.widthPixels, metrics.heightPixels * 3 / 4);
    }

    /** A chapter or a bookmark tapped in the panel: the page turns to it. */
    @Override
    public void onItemClick(Object item, ListAdapterBase adapter, int position) {
        // A chapter becomes a core position at offset 0 of its id; a bookmark uses its saved
        // position; any other item gives null and nothing happens.
        String at = item instanceof ChapterItem ? core.createPosition(((ChapterItem) item).getId(), 0, false)
                : item instanceof BookMark ? ((BookMark) item).mPositon : null;
        // The page is redrawn only when the core accepted the position.
        if (at != null && bookHolder.mLayoutCore.openPosition(at, 0)) {
            showPage();
        }
    }

    /** A bookmark held in the panel: its menu (delete it, clear all). */
    @Override
    public void onItemLongClick(Object item, ListAdapterBase adapter, int position) {
        if (item instanceof BookMark) {
            mChapterPanel.showBookmarkMenu(getActivity(), item);
        }
    }

    /** The menu of a note row: deleting the note takes it from the book, the page and the list. */
    public void showNoteMenu(final IdeaDataSet dataSet, final int position) {
        // The rows of this list are cast to BookHighLight, so the data set must hold only
        // highlights here.
        final BookHighLight note = (BookHighLight) dataSet.getIdeaList().get(position);
        mNoteMenu = new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{getString(R.string.notes_delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row goes first, then the in-memory map so that showPage
                        // stops painting it, then the list row so that the data set's change
                        // callback refreshes the dialog.
                        DBAdapter.getInstance().deleteHighLight(note.id);
                        mHighLights.removeHighLightById(note.id);
                        dataSet.removeItem(note, position);
                        showPage();
                    }
                }).show();
    }

    /** The chapter of the page that shows, counted from 1 as ideas and highlights count it. */
    public int getChapterId() {
        String position = bookHolder.mLayoutCore.getPosition();
        // The position must start with an integer chapter index before its first colon, or
        // substring or parseInt throws; the index counts from 0, so a position starting "4:" gives
        // chapter 5.
        return Integer.parseInt(position.substring(0, position.indexOf(':'))) + 1;
    }

    /**
     * Lists the chapter's ideas: an online book's are fetched first (for that chapter and the next),
     * then the reader's own and the fetched ones show, each with its likes.
     */
    public void showIdeas() {
        // Both are created lazily around the same book; the loader reads the highlight map that is
        // current at this moment.
        if (mIdeaLoader == null) {
            mIdeaLoader = new ReaderIdeaLoader(bookHolder.mBook, mHighLights);
            mIdeaCache = new IdeaCacheManager(bookHolder.mBook);
        }
        final int chapterId = getChapterId();
        // A book with a positive mBookID whose chapter is missing from the loader's cache is
        // fetched first and the list opens from the callback; any other book lists at once.
        if (bookHolder.mBook.mBookID > 0 && !mIdeaLoader.getCache().containsChapterId(chapterId)) {
            mIdeaLoader.fetchIdeas(chapterId, new IdeaStore.IdeaLoadCallback() {
                @Override
                public void onLoaded(boolean ok, List<Integer> chapterIds) {
                    // The callback's ok flag and chapter ids are not checked: the list shows
                    // whatever the cache now holds, plus the local ideas.
                    mIdeaCache.enqueueLoad(mIdeaLoader.getCache(), chapterId, false, null, false);
                    listIdeas(chapterId);
                }
            });
        } else {
            mIdeaCache.enqueueLoad(mIdeaLoader.getCache(), chapterId, false, null, false);
            listIdeas(chapterId);
        }
    }

    private void listIdeas(int chapterId) {
        // A fetch can finish after the fragment has left its activity; then no dialog is built.
        if (getActivity() == null) {
            return;
        }
        // A null offset asks for the whole chapter; getLocalIdeas then takes every paragraph.
        ArrayList<Idea> ideas = mIdeaLoader.loadIdeas(chapterId, null, null);
        if (ideas == null || ideas.isEmpty()) {
            APP.showToast(R.string.read_no_ideas);
            return;
        }
        ListView list = new ListView(getActivity());
        mIdeaAdapter = new IdeaListAdapter(this, ideas);
        list.setAdapter(mIdeaAdapter);
        mIdeaDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.read_ideas).setView(list).show();
    }

    /** The rows of a chapter's ideas: the text, the like icon, the count and the "+1" that rises. */
    public static class IdeaListAdapter extends BaseAdapter {
        public final BookBrowserFragment fragment;
        public final ArrayList<Idea> ideas;

        public IdeaListAdapter(BookBrowserFragment fragment, ArrayList<Idea> ideas) {
            this.fragment = fragment;
            this.ideas = ideas;
        }

        @Override
        public int getCount() {
            return ideas.size();
        }

        @Override
        public Idea getItem(int position) {
            return ideas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView may hand back an old row, so every field below is reset, including
            // hiding the "+1" text.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.read_idea_item, parent, false);
            Idea idea = ideas.get(position);
            TextView content = (TextView) row.findViewById(R.id.idea_content);
            // An idea that is not an IdeaItem is cast to LocalIdeaBean for its remark; any other
            // Idea subtype would throw here.
            content.setText(idea instanceof IdeaItem ? ((IdeaItem) idea).content : ((LocalIdeaBean) idea).remark);
            ImageView likeIcon = (ImageView) row.findViewById(R.id.idea_like_icon);
            TextView likeCount = (TextView) row.findViewById(R.id.idea_like_count);
            TextView plusOne = (TextView) row.findViewById(R.id.idea_like_plus);
            plusOne.setVisibility(View.GONE);
            likeCount.setText(Util.getFormatNum(idea.likeNum));
            likeIcon.setImageResource(idea.liked ? R.drawable.up_press : R.drawable.up_default);
            likeCount.setTextColor(fragment.getResources().getColor(idea.liked ? R.color.color_common_text_accent : R.color.color_common_text_secondary));
            // A new listener on each bind holds this row's views, idea and position, so a reused
            // row never acts on the idea it showed before.
            likeIcon.setOnClickListener(new LikeClickListener(this, likeIcon, idea, likeCount, plusOne, position));
            return row;
        }
    }

    /** Marks the page that shows (once), with the text it starts with. */
    public void addBookmark() {
        BookMark mark = new BookMark();
        // The bookmark is keyed by the book's mID, while the idea and cloud calls use mBookID.
        mark.mBookID = bookHolder.mBook.mID;
        mark.mPositon = bookHolder.mLayoutCore.getPosition();
        // The duplicate check on book and position means a second tap on the same page only shows
        // a toast.
        if (DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mark.mBookID, mark.mPositon)) {
            APP.showToast(R.string.read_mark_exists);
            return;
        }
        String page = bookHolder.mLayoutCore.getPageContent();
        mark.mPercent = bookHolder.mLayoutCore.getPositionPercent();
        // The summary is at most 40 characters: a 300-character page keeps characters 0 to 39,
        // while a 25-character page is kept whole.
        mark.mSummary = page.length() > 40 ? page.substring(0, 40) : page;
        mark.mDate = System.currentTimeMillis();
        DBAdapter.getInstance().insertBookMark(mark);
        APP.showToast(R.string.read_mark_added);
    }

    public void showPage() {
        String page = bookHolder.mLayoutCore.getPageContent();
        SpannableString text = new SpannableString(page);
        int chapterId = getChapterId();
        // With no highlight map, or none for this chapter, the page shows as plain text.
        HashMap<Double, ParagraphHighLights> paragraphs = mHighLights.highLights == null ? null : mHighLights.highLights.get(chapterId);
        if (paragraphs != null) {
            for (ParagraphHighLights paragraph : paragraphs.values()) {
                for (BookHighLight h : paragraph.highLights) {
                    // Highlights are placed by searching the page for their summary text: only the
                    // first match is marked, and an empty summary or one not found on this page is
                    // not marked.
                    int at = TextUtils.isEmpty(h.summary) ? -1 : page.indexOf(h.summary);
                    if (at >= 0) {
                        text.setSpan(new BackgroundColorSpan(h.color), at, at + h.summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        mPageView.setText(text);
        // The chapter index is checked after every redraw, so the book holder hears of a new
        // chapter whichever way the page got there.
        int chapter = bookHolder.mLayoutCore.getChapterIndex();
        if (chapter != mOpenedChapter) {
            mOpenedChapter = chapter;
            bookHolder.onChapterOpened(chapter);
        }
    }

    private void addListenButtons(LinearLayout buttons) {
        Button listen = new Button(getActivity());
        listen.setText(R.string.tws_listen);
        listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running manager is stopped before a new one starts, so each tap leaves only
                // one reading at a time.
                if (mTwsManager != null) {
                    mTwsManager.stop();
                }
                mTwsManager = new TWSManager(bookHolder.mLayoutCore, bookHolder.mBook.mBookID, BookBrowserFragment.this);
                mTwsManager.start();
            }
        });
        buttons.addView(listen);
        Button sleep = new Button(getActivity());
        sleep.setText(R.string.tws_sleep_timer);
        sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minutes and the choice labels are parallel arrays: the tapped row's index
                // picks the minutes, so both resources must keep the same order and length.
                final int[] minutes = getResources().getIntArray(R.array.tws_sleep_minutes);
                new AlertDialog.Builder(getActivity()).setTitle(R.string.tws_sleep_timer)
                        .setItems(R.array.tws_sleep_choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlarmClockHelper.setAlarmMinutes(minutes[which]);
                            }
                        }).show();
            }
        });
        buttons.addView(sleep);
    }

    /** The page turns to the sentence read, which shows marked. */
    @Override
    public void onTwsHighlight(TwsSentence sentence) {
        // The core moves to the sentence first; the page is then rebuilt with only that sentence
        // marked, and saved highlights are not painted until the next showPage.
        bookHolder.mLayoutCore.showText(sentence.getChapterIndex(), sentence.getContent());
        String page = bookHolder.mLayoutCore.getPageContent();
        SpannableString text = new SpannableString(page);
        int at = TextUtils.isEmpty(sentence.getContent()) ? -1 : page.indexOf(sentence.getContent());
        if (at >= 0) {
            text.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.tws_highlight)), at,
                    at + sentence.getContent().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mPageView.setText(text);
    }

    @Override
    public void onTwsStatus(String status) {
        // Reached only through a TWSManager, which is created only by the listen button that is
        // added together with this view, so the view exists here.
        mListenStatus.setText(status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the fragment is destroyed, the book's notes are backed up by id and name, listening
        // stops, and the idea cache's queued loads are cancelled.
        NoteCloudManager.getInstance().backupBook(bookHolder.mBook.mBookID, bookHolder.mBook.mName);
        if (mTwsManager != null) {
            mTwsManager.stop();
        }
        if (mIdeaCache != null) {
            mIdeaCache.cancel();
        }
    }
}
