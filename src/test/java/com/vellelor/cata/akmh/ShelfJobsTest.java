/*
 * Puts books straight into DBAdapter, with their files under the book directory, and then opens
 * ActivityBookShelf. It checks what the shelf lists through BookShelfManager and which reader a
 * tap starts. A book with a category shows as one folder entry, which names() writes in brackets,
 * while the other books show by name. The shortcut test reads the install-shortcut broadcasts
 * across two starts, each made with a new AppHost.
 */
package com.vellelor.cata.akmh;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.shelf.BookShelfManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shelf's jobs on the home screen, as the start shows it: a tap opens a book in its reader,
 * chosen categories narrow the shelf, and the first start puts the app's shortcut on the home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {
    private final AppHost host = new AppHost();

    /**
     * folder sets the book's category, and an empty one leaves the book loose on the shelf. The
     * tests give a higher readTime to the book they expect first.
     */
    private static void addBook(String file, String folder, long readTime) {
        BookItem item = new BookItem();
        item.mFile = PATH.getBookDir() + file;
        item.mName = file;
        item.mClass = folder;
        item.mReadTime = readTime;
        DBAdapter.getInstance().insertBook(item);
        FILE.writePathContent(item.mFile, "text of " + file);
    }

    private BookShelfFragment shelf() {
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        return (BookShelfFragment) home.getCurrentFragment();
    }

    /**
     * Lists the shelf entries in shelf order, giving a folder as its name in brackets and a book
     * as its book name.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < BookShelfManager.getInstance().getEntryCount(); i++) {
            BookShelfManager.ShelfEntry entry = BookShelfManager.getInstance().getEntry(i);
            names.add(entry.book == null ? "[" + entry.folderInfo.folderName + "]" : entry.book.bookName);
        }
        return names;
    }

    @Test
    public void aTapOnABookOnTheDeviceOpensItInTheReaderOfItsType() {
        addBook("novel.txt", "", 200);
        addBook("page.html", "", 100);
        BookShelfFragment shelf = shelf();

        shelf.shelfGrid.performItemClick(null, 0, 0);
        // The shelf starts the reader through the application, so the intent is taken from its
        // queue of started activities, and each call removes the next one.
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(PATH.getBookDir() + "novel.txt", reader.getStringExtra("FilePath"));
        shelf.shelfGrid.performItemClick(null, 1, 1);
        assertEquals(Activity_BookBrowser_HTML.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenCategoriesNarrowTheShelfToTheirBooksAndTheChoiceSurvivesARestart() {
        addBook("a.txt", "Novels", 400);
        addBook("b.txt", "Poems", 300);
        addBook("c.txt", "Essays", 200);
        addBook("d.txt", "", 100);
        BookShelfFragment shelf = shelf();
        // With read times of 400, 300, 200 and 100, the three categories show as folders in that
        // order, ahead of the loose d.txt.
        assertEquals("[[Novels], [Poems], [Essays], d.txt]", names().toString());

        shelf.categoriesButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items 0 and 2 pick Novels and Essays. After OK, the main looper is idled so the shelf
        // can reload before names() reads it.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a.txt, c.txt]", names().toString());

        assertEquals(2, shelf.classBar.getChildCount());
        // The bar has one button per chosen category. Tapping the first one drops Novels, which
        // moves Essays to the front with a ✕ label.
        shelf.classBar.getChildAt(0).performClick();
        assertEquals("[c.txt]", names().toString());
        assertEquals("Essays ✕", ((Button) shelf.classBar.getChildAt(0)).getText().toString());

        // A new AppHost restarts the app, and the reopened shelf must still show only c.txt, so
        // the category choice is stored.
        new AppHost();
        shelf();
        assertEquals("[c.txt]", names().toString());
    }

    @Test
    public void theFirstStartPutsTheShortcutOnTheHomeScreenOnceOnly() {
        // The tap and 3000 ms of run time get the first start past its welcome screen before the
        // shortcut broadcasts are counted.
        host.start(host.launcherIntent());
        host.tap(true);
        host.run(3000);
        assertEquals(1, shortcuts().size());
        assertEquals(host.app.getString(R.string.app_name), shortcuts().get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcuts().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.vellelor.iReader.ui.activity.WelcomeActivity", target.getComponent().getClassName());

        // The second start goes to the shelf with no tap, and the count of shortcut broadcasts
        // must stay at one.
        AppHost again = new AppHost();
        again.start(again.launcherIntent());
        again.run(3000);
        assertEquals(ActivityBookShelf.class, again.current().getClass());
        assertEquals("a second start sends nothing", 1, shortcuts().size());
    }

    private List<Intent> shortcuts() {
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Only broadcasts with the launcher's install-shortcut action count; any other
            // broadcast is skipped.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                shortcuts.add(intent);
            }
        }
        return shortcuts;
    }
}
