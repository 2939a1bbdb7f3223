package com.vellelor.cata.akmh;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.online.Backend;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import notes.holder.LocalNoteViewHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's Notes button lists the book's highlights and ideas as note rows; a tap opens the note menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRowsTest {
    private final AppHost host = new AppHost();

    @Test
    public void theNotesButtonListsTheBooksNotesAndATapDeletesOne() {
        String path = PATH.getBookDir() + "notes.txt";
        FILE.writePathContent(path, "Line 1 of the night.\nLine 2 of the night.\n");
        Intent open = new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) host.start(open);
        BookHighLight h = new BookHighLight();
        h.bookId = reader.mFragment.bookHolder.mBook.mID;
        h.positionS = "1:0";
        h.summary = "Line 2 of the night.";
        h.remark = "A dark one";
        h.style = System.currentTimeMillis();
        h.color = 0xFF42A9F1;
        h.mIdea = new ParagraphIdeaBean();
        DBAdapter.getInstance().insertHighLight(h);

        ((ViewGroup) ((ViewGroup) reader.mFragment.getView()).getChildAt(1)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = reader.mFragment.mNoteList.getChildAt(0);
        LocalNoteViewHolder holder = (LocalNoteViewHolder) reader.mFragment.mNoteList.getChildViewHolder(row);
        assertEquals(host.app.getString(R.string.notes_chapter, 2), holder.chapterNameText.getText().toString());
        assertEquals("Line 2 of the night.", holder.quotationText.getText().toString());
        assertEquals("A dark one", holder.noteText.getText().toString());
        assertEquals(View.VISIBLE, holder.noteText.getVisibility());

        row.performClick();
        reader.mFragment.mNoteMenu.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DBAdapter.getInstance().queryHighLightsList(h.bookId).isEmpty());
        assertEquals(0, reader.mFragment.mNoteList.getAdapter().getItemCount());
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }
}
