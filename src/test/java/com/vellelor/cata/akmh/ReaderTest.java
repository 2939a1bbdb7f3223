/*
 * Drives the TXT reader activity end to end. It writes a book under PATH.getBookDir() and opens it
 * in one of three ways: through WelcomeActivity with a VIEW intent, from the shelf, or directly
 * with a FilePath extra. It then reads the text of the reader fragment's page view, and it clicks
 * the next-page button by walking the fragment's view tree. The EPUB test builds a small zip by
 * hand, checks the title, author and cover in the shelf row, and fetches the cover from the
 * ChmConfig web server, both whole and by byte range.
 */
package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import webserver.ChmConfig;

import static org.junit.Assert.assertArrayEquals;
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

    /**
     * Builds 200 lines of the form "Line n of the night.\n", too many for the first page to hold.
     */
    private static String novel() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("Line ").append(i).append(" of the night.\n");
        }
        return text.toString();
    }

    private String page() {
        // Casts whatever activity AppHost shows on top to the TXT reader, and throws
        // ClassCastException if another screen is on top.
        return ((Activity_BookBrowser_TXT) host.current()).mFragment.mPageView.getText().toString();
    }

    @Test
    public void aTextFileShowsItsPagesAndReopensWhereItWasLeft() {
        String path = PATH.getBookDir() + "novel.txt";
        FILE.writePathContent(path, novel());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new java.io.File(path)), "text/plain");
        // The file goes through WelcomeActivity rather than the reader, so the app's own start
        // path has to route it. host.tap(true) and then 3000 ms of run time let the welcome screen
        // move on before the page is read.
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);

        String first = page();
        assertTrue(first.startsWith("Line 1 of the night.\nLine 2"));
        assertFalse(first.contains("Line 200 "));
        clickNext();
        String second = page();
        assertTrue(second.length() > 0);
        // The two pages joined must equal the start of the file, so the second page begins exactly
        // where the first one stopped, with nothing skipped or repeated.
        assertTrue(novel().startsWith(first + second));
        // The reader is paused, stopped and destroyed before the database is checked. By then the
        // book row must exist, named from the file without ".txt".
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
        assertEquals("novel", DBAdapter.getInstance().queryBook(path).mName);

        // When the book is reopened by FilePath alone, the same second page must show, so the
        // place reached with clickNext was kept.
        host.start(new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
        assertEquals(second, page());
    }

    private void clickNext() {
        // The next-page button sits at child 1 of child 0 of child 1 of the fragment's root view.
        // This path follows the reader layout's order and breaks if those views are rearranged.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) ((Activity_BookBrowser_TXT) host.current()).mFragment.getView()).getChildAt(1)).getChildAt(0);
        buttons.getChildAt(1).performClick();
    }

    @Test
    public void aMissingFileOpensNothing() {
        String path = PATH.getBookDir() + "gone.txt";
        // gone.txt is never written, so this exercises the reader's path for a missing file, with
        // no row added for it.
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) host.start(new Intent(host.app, Activity_BookBrowser_TXT.class).putExtra("FilePath", path));
        assertTrue(reader.isFinishing());
        assertNull(DBAdapter.getInstance().queryBook(path));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * range is a Range header value such as "bytes=2-5", or null for a plain request. The
     * connection only connects when its headers or body are first read.
     */
    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        // read returns -1 at the end of the body, which stops the loop. The stream closes on
        // return.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void anEpubFromTheShelfFillsItsRowShowsChapterOneAndServesItsEntries() throws Exception {
        String path = PATH.getBookDir() + "tale.epub";
        // The book directory may not exist yet on a fresh run, and FileOutputStream needs it to
        // exist.
        new java.io.File(path).getParentFile().mkdirs();
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            // container.xml points to content.opf. The metadata there holds the title, the author
            // and a cover meta naming manifest item img, and the spine puts ch1 before ch2.
            put(zip, "META-INF/container.xml", ("<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>").getBytes("UTF-8"));
            put(zip, "OEBPS/content.opf", ("<package><metadata><dc:title>The Tale</dc:title><dc:creator>Ann Writer</dc:creator>"
                    + "<meta name=\"cover\" content=\"img\"/></metadata><manifest><item id=\"img\" href=\"cover.png\"/>"
                    + "<item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"c2\" href=\"ch2.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>").getBytes("UTF-8"));
            put(zip, "OEBPS/ch1.xhtml", "<html><head><title>One</title></head><body><h1>Chapter One</h1><p>Once upon a time.</p></body></html>".getBytes("UTF-8"));
            put(zip, "OEBPS/ch2.xhtml", "<html><body><h1>Chapter Two</h1></body></html>".getBytes("UTF-8"));
            put(zip, "OEBPS/cover.png", png.toByteArray());
        }
        BookItem item = new BookItem(path);
        DBAdapter.getInstance().insertBook(item);
        // Position 0 on the shelf is the EPUB just inserted, and 500 ms of run time let the reader
        // open it.
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        host.run(500);

        // Chapter one's h1 and paragraph come out as two lines. The head's title "One" is not part
        // of the page.
        assertEquals("Chapter One\nOnce upon a time.", page());
        BookItem row = DBAdapter.getInstance().queryBook(path);
        assertEquals("The Tale", row.mName);
        assertEquals("Ann Writer", row.mAuthor);
        assertTrue(FILE.isExist(PATH.getCoverPathName(path)));
        // The cover entry is asked for by its path inside the zip at /res on the app's local web
        // server.
        String cover = ChmConfig.getInstance().getBaseUrl() + "/res?path=OEBPS/cover.png";
        assertArrayEquals(png.toByteArray(), body(open(cover, null)));
        // bytes=2-5 is inclusive at both ends and covers 4 bytes, indexes 2 to 5, which is why
        // copyOfRange ends at 6. Content-Range gives the whole PNG size after the slash.
        HttpURLConnection range = open(cover, "bytes=2-5");
        assertEquals("bytes 2-5/" + png.size(), range.getHeaderField("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(png.toByteArray(), 2, 6), body(range));
    }
}
