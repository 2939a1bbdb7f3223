package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The text reader, as the app opens it: a text file from a file manager or the shelf shows its
 * pages, and reading goes on where it was left.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final AppHost host = new AppHost();

    private static String novel() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("Line ").append(i).append(" of the night.\n");
        }
        return text.toString();
    }

    private String page() {
        return ((Activity_BookBrowser_TXT) host.current()).mFragment.mPageView.getText().toString();
    }

    @Test
    public void aTextFileShowsItsPagesAndReopensWhereItWasLeft() {
        String path = PATH.getBookDir() + "novel.txt";
        FILE.writePathContent(path, novel());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new java.io.File(path)), "text/plain");
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);

        String first = page();
        assertTrue(first.startsWith("Line 1 of the night.\nLine 2"));
        assertFalse(first.contains("Line 200 "));
        clickNext();
        String second = page();
        assertTrue(second.length() > 0);
        assertTrue(novel().startsWith(first + second));
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
        assertEquals("novel", DBAdapter.getInstance().queryBook(path).mName);

        host.start(new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
        assertEquals(second, page());
    }

    private void clickNext() {
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) ((Activity_BookBrowser_TXT) host.current()).mFragment.getView()).getChildAt(1);
        buttons.getChildAt(1).performClick();
    }

    @Test
    public void aMissingFileOpensNothing() {
        String path = PATH.getBookDir() + "gone.txt";
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) host.start(new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
        assertTrue(reader.isFinishing());
        assertNull(DBAdapter.getInstance().queryBook(path));
    }
}
