/*
 * Robolectric tests that drive the book shelf fragment the way a user would, through its grids,
 * buttons and dialogs. Books are inserted into the DBAdapter singleton, and the fragment is
 * attached to a bare FragmentActivity. Its grids are then measured, laid out, tapped and
 * long-pressed through small helpers. Each test checks the drawn tiles, the selection count text,
 * folder and search visibility, and the database rows that result. Every test that adds books does
 * so before showShelf attaches the fragment, and the epub test instead reaches the shelf through
 * the whole app via AppHost.
 */
package com.vellelor.cata.akmh;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {
    /**
     * Drives whole-app activity starts and back presses; only the epub test uses it.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by showShelf, or taken from the shelf activity in the epub test; longPress and the
     * assertions read its grids and views.
     */
    private BookShelfFragment shelf;

    /** A local book, as the app adds one (read time orders the shelf: newest first). */
    private static long addBook(String name, String folder, float percent, long readTime) {
        BookItem item = new BookItem();
        item.mFile = "/sdcard/books/" + name + ".txt";
        item.mName = name;
        item.mClass = folder;
        item.mReadPercent = percent;
        item.mReadTime = readTime;
        item.mType = 1;
        // Returns the row id from insertBook, which the tests keep to check the row later with
        // queryBook. In the tests, read times 300, 200 and 100 give the shelf order A, B, C.
        return DBAdapter.getInstance().insertBook(item);
    }

    private void showShelf() {
        // setup() takes the activity through create, start and resume, so the fragment added next
        // is attached to a live, visible host.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shelf = new BookShelfFragment();
        // commitNow adds the fragment synchronously, so its views exist when this returns; idle()
        // then runs anything it posted to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shelf).commitNow();
        idle();
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted tasks only when asked; this runs everything
        // queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(GridView grid, int position) {
        // A GridView creates its child views only during layout, so each call measures and lays it
        // out at a fixed 720 by 1600 pixels before reading a child.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1600);
        // Children are indexed from the first visible position, so this subtraction maps an
        // adapter position to a child. ViewGroup.getChildAt returns null when the position is not
        // on screen.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private void tap(GridView grid, int position) {
        // Sends the click through the grid's OnItemClickListener with the real child view, then
        // flushes the work that the click posted.
        grid.performItemClick(item(grid, position), position, position);
        idle();
    }

    private void longPress(int position) {
        View view = item(shelf.shelfGrid, position);
        // AdapterView offers no public long-press trigger, so the shelf grid's listener is called
        // directly with the laid-out child.
        shelf.shelfGrid.getOnItemLongClickListener().onItemLongClick(shelf.shelfGrid, view, position, position);
        idle();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Lays the grid out again for each position and casts every child to BookImageView, so
            // it suits only grids whose tiles are that type.
            BookImageView tile = (BookImageView) item(grid, i);
            // Folders are wrapped in brackets so a single string such as "[[Favourites], B, C]"
            // shows both the order and the kind of each tile.
            names.add(tile.isFolder ? "[" + tile.folderName + "]" : tile.name);
        }
        return names;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shelfShowsTheDatabaseBooksAsGridAndListWithFolders() {
        addBook("Alpha", "", 35f, 300);
        addBook("Beta", "Novels", 0f, 200);
        addBook("Gamma", "Novels", 0f, 100);
        showShelf();

        // Three books give two shelf items: Alpha on its own and one Novels folder holding Beta
        // and Gamma.
        assertEquals(2, shelf.shelfAdapter.getCount());
        BookImageView alpha = (BookImageView) item(shelf.shelfGrid, 0);
        assertEquals("Alpha", alpha.name);
        assertEquals("Read 35%", alpha.readPosition);
        Bitmap drawn = Bitmap.createBitmap(alpha.getWidth(), alpha.getHeight(), Bitmap.Config.ARGB_8888);
        alpha.draw(new Canvas(drawn));
        // Samples the left part of the tile at mid-height, where the cover is drawn for a book
        // with no cover file.
        assertEquals("placeholder cover", 0xffc9a66b, drawn.getPixel(alpha.getWidth() / 8, alpha.getHeight() / 2));
        BookImageView folder = (BookImageView) item(shelf.shelfGrid, 1);
        assertTrue(folder.isFolder);
        assertEquals("Novels", folder.folderName);
        assertEquals(2, folder.bookInFoldCount);

        // Switches the shelf grid to list rows, whose name and description are separate TextViews.
        shelf.layoutToggle.performClick();
        ViewGroup row = (ViewGroup) item(shelf.shelfGrid, 0);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.id_tv_book_name)).getText().toString());
        assertEquals("Read 35%", ((TextView) row.findViewById(R.id.id_tv_desc)).getText().toString());

        tap(shelf.shelfGrid, 1);
        assertEquals(View.VISIBLE, shelf.folderPanel.getVisibility());
        // The folder panel lists Beta before Gamma because read time 200 is newer than 100.
        assertEquals("[Beta, Gamma]", names(shelf.folderGrid).toString());
    }

    /** An empty shelf keeps its one padded item, hidden, when it is shown as a list. */
    @Test
    public void anEmptyShelfShowsAsAListToo() {
        showShelf();

        // With no books, position 0 still exists after the switch, and its list item view is kept
        // invisible.
        shelf.layoutToggle.performClick();
        ViewGroup row = (ViewGroup) item(shelf.shelfGrid, 0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_item_view_list).getVisibility());
    }

    /** An EPUB whose cover is one solid colour, opened as a file manager opens it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEpubOpenedFromAFileManagerShowsItsOwnCoverOnTheShelf() throws Exception {
        // Builds a minimal EPUB in which container.xml points to content.opf. The meta cover entry
        // names manifest item img, which is cover.png, and the spine holds a single chapter.
        File book = new File(host.app.getFilesDir(), "Download/tale.epub");
        book.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff2f6fbf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>Tale</dc:title><meta name=\"cover\" content=\"img\"/></metadata>"
                    + "<manifest><item id=\"img\" href=\"cover.png\"/><item id=\"c1\" href=\"ch1.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "ch1.xhtml", "<html><body><p>Once upon a time.</p></body></html>");
            // The cover is written last as raw PNG bytes; putNextEntry closes the previous entry,
            // and the try block's close finishes the archive.
            zip.putNextEntry(new ZipEntry("cover.png"));
            zip.write(png.toByteArray());
        }
        // An ACTION_VIEW intent with a file Uri and the EPUB MIME type, sent to the launch
        // activity in a new task, matches how a file manager hands the book over.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/epub+zip");
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);
        assertTrue(host.current() instanceof Activity_BookBrowser_TXT);
        // Going back from the reader lands on the shelf activity, whose tile for the new book is
        // checked next.
        host.back();
        assertTrue(host.current() instanceof ActivityBookShelf);

        shelf = (BookShelfFragment) ((ActivityBookShelf) host.current()).getCurrentFragment();
        BookImageView tile = (BookImageView) item(shelf.shelfGrid, 0);
        Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(tile.getWidth() / 8, tile.getHeight() / 2);
        // Each colour channel may differ from the source by less than 8, which allows for small
        // shifts when the scaled cover is drawn.
        assertTrue("the cover's colour: " + Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x2f) < 8
                && Math.abs(Color.green(pixel) - 0x6f) < 8 && Math.abs(Color.blue(pixel) - 0xbf) < 8);
    }

    /**
     * Leaves the entry open; the next putNextEntry or the stream's close ends it.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
    }

    @Test
    public void editModeSelectsThenMovesIntoAFolderAndDeletes() {
        // The ids of A and C are kept so the test can check afterwards that A moved folder and C
        // was deleted.
        long a = addBook("A", "", 0f, 300);
        addBook("B", "", 0f, 200);
        long c = addBook("C", "", 0f, 100);
        showShelf();

        // A long press enters edit mode with the pressed book already selected, so the count
        // starts at 1.
        longPress(0);
        assertTrue(shelf.isEditMode());
        assertEquals("1 selected", shelf.selectedCountText.getText().toString());
        // In edit mode a tap toggles a book's selection, so tapping B twice returns the count to
        // 1.
        tap(shelf.shelfGrid, 1);
        assertEquals("2 selected", shelf.selectedCountText.getText().toString());
        tap(shelf.shelfGrid, 1);
        assertEquals("unselected again", "1 selected", shelf.selectedCountText.getText().toString());

        shelf.moveButton.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The move dialog offers a name field, which makes Favourites a new folder when confirmed.
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Favourites");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shelf.isEditMode());
        // Confirming ends edit mode, and the new folder takes the first place ahead of B and C.
        assertEquals("[[Favourites], B, C]", names(shelf.shelfGrid).toString());
        assertEquals("Favourites", DBAdapter.getInstance().queryBook(a).mClass);

        // Position 2 is now C, so Delete removes both its tile and its database row.
        longPress(2);
        shelf.deleteButton.performClick();
        idle();
        assertEquals("[[Favourites], B]", names(shelf.shelfGrid).toString());
        assertNull(DBAdapter.getInstance().queryBook(c));

        // Moving the folder's last book out to "No folder" puts it first and drops the folder.
        tap(shelf.shelfGrid, 0);
        // Long-pressing A inside the open folder panel selects it in the folder grid for the move.
        shelf.folderGrid.getOnItemLongClickListener().onItemLongClick(shelf.folderGrid, item(shelf.folderGrid, 0), 0, 0);
        shelf.moveButton.performClick();
        idle();
        GridView folders = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Once a folder exists, the move dialog shows a grid of targets: No folder first, then
        // Favourites.
        assertEquals("No folder, Favourites", 2, folders.getAdapter().getCount());
        tap(folders, 0);
        // A returns first, being newest by read time (300), and the now-empty folder is gone along
        // with its panel.
        assertEquals("[A, B]", names(shelf.shelfGrid).toString());
        assertEquals(View.GONE, shelf.folderPanel.getVisibility());
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingAFolderInEditModeSelectsAllItsBooksThenNone() {
        addBook("Solo", "", 0f, 300);
        addBook("One", "Set", 0f, 200);
        addBook("Two", "Set", 0f, 100);
        showShelf();

        longPress(0);
        // Tapping a folder in edit mode selects all its books at once: Solo plus One and Two makes
        // 3. A second tap removes both again.
        tap(shelf.shelfGrid, 1);
        assertEquals("3 selected", shelf.selectedCountText.getText().toString());
        tap(shelf.shelfGrid, 1);
        assertEquals("1 selected", shelf.selectedCountText.getText().toString());
    }

    @Test
    public void searchFindsShelfBooksByNameAndPinyin() {
        addBook("三体", "", 0f, 300);
        addBook("Alpha", "", 0f, 200);
        addBook("三国演义", "History", 0f, 100);
        showShelf();

        // The asserts follow setText with no idle, so the search results update synchronously on
        // text change. "st" matches the pinyin initials of 三体 (san ti).
        shelf.searchInput.setText("st");
        assertEquals(View.VISIBLE, shelf.searchGrid.getVisibility());
        assertEquals("[三体]", names(shelf.searchGrid).toString());

        // Full pinyin matches too, and the search reaches 三国演义 even though it sits in the History
        // folder.
        shelf.searchInput.setText("sanguo");
        assertEquals("[三国演义]", names(shelf.searchGrid).toString());

        // Latin names match case-insensitively by prefix.
        shelf.searchInput.setText("alp");
        assertEquals("[Alpha]", names(shelf.searchGrid).toString());

        // Clearing the text hides the search grid and shows the shelf grid again.
        shelf.searchInput.setText("");
        assertEquals(View.GONE, shelf.searchGrid.getVisibility());
        assertEquals(View.VISIBLE, shelf.shelfGrid.getVisibility());
    }
}
