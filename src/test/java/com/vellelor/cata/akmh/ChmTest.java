/*
 * Opens CHM and online books through the app's own entry points under Robolectric and checks what
 * a reader sees. Each CHM test writes an archive into the book folder and starts the HTML reader,
 * either directly or through WelcomeActivity for a viewed file. It lets the host run, fetches
 * pages from the local web server's URLs, and walks the reader's view tree to the contents list.
 * The shelf test inserts a book record, opens the shelf and taps its first row. The AppHost field
 * supplies the application, the started activity and the time the main loop runs.
 */
package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookView_Web;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import epub.chapter.ChmBook;
import epub.chapter.EpubBook2;
import epub.chapter.PlainTextBook;
import lit.reader.ChapterNode;
import reader.chaplist.FlatChapterAdapter;
import webserver.ChmConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CHM books, as the app opens them from a file manager: the start page comes from the archive's
 * LZX-compressed section through the local web server, and its Contents button lists the pages,
 * a tap loading one; a broken archive shows a message. Online books of types 8 and 23 open from
 * their shelf rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChmTest {
    /**
     * One AppHost per test instance; every test starts its activities through it and reads the
     * current one back from it.
     */
    private final AppHost host = new AppHost();

    /** The test archive (made with chmcmd) holds this page as index.htm, LZX-compressed over three blocks. */
    private static String startPage() {
        StringBuilder html = new StringBuilder("<html><head><title>Start page</title></head><body>\n<h1>Start page</h1>\n");
        for (int i = 1; i <= 1200; i++) {
            html.append(String.format("<p>Line %d: the start page's text, %d squared is %d.</p>\n", i, i, i * i));
        }
        return html.append("<p><a href=\"chapter2.htm\">Chapter two</a></p></body></html>\n").toString();
    }

    /**
     * Loads the archive from the root of the test classpath; try-with-resources closes the stream
     * even when reading fails.
     */
    private static byte[] archive() throws Exception {
        try (InputStream in = ChmTest.class.getResourceAsStream("/guide.chm")) {
            return read(in);
        }
    }

    /**
     * Copies a stream into memory in 4096-byte reads until read returns -1 at its end; closing the
     * stream is left to the caller.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Writes the bytes under the app's book folder and returns the full path, which the tests pass
     * as FilePath or turn into a file URI. The parent folders are made first so that a fresh book
     * folder does not make the FileOutputStream fail.
     */
    private static String write(String name, byte[] data) throws Exception {
        String path = PATH.getBookDir() + name;
        new java.io.File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }

    /**
     * Fetches a page over HTTP from the reader's local server; the body is decoded as
     * windows-1252, which keeps the ASCII test pages' characters as they are.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(read(in), "windows-1252");
        }
    }

    @Test
    public void aChmShowsItsStartPageFromTheCompressedSectionAndItsContentsAndABrokenOneAMessage() throws Exception {
        byte[] chm = archive();
        // Keeps only the first 6000 bytes: a file that begins like the archive but is cut short,
        // which the reader must refuse.
        String broken = write("broken.chm", Arrays.copyOf(chm, 6000));
        // Opened straight in the reader, it must show the toast and finish the activity within
        // half a second of host time.
        Activity_BookBrowser_HTML failed = (Activity_BookBrowser_HTML) host.start(new Intent(host.app, Activity_BookBrowser_HTML.class).putExtra("FilePath", broken));
        host.run(500);
        assertEquals("The book can't be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        String path = write("guide.chm", chm);
        // The whole copy is opened the way a file manager would open it: a VIEW intent with the
        // CHM MIME type, aimed at WelcomeActivity, whose start leads on to the HTML reader.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new java.io.File(path)), "application/vnd.ms-htmlhelp");
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);

        // After three seconds the reader must be the current activity, with a BookView_Web whose
        // last loaded URL is the start page on the local server.
        Activity_BookBrowser_HTML reader = (Activity_BookBrowser_HTML) host.current();
        assertTrue(reader.webView instanceof BookView_Web);
        String url = shadowOf(reader.webView).getLastLoadedUrl();
        assertEquals(ChmConfig.getInstance().getBaseUrl() + "/index.htm", url);
        // The served body is ChmBook.jsTag followed by the page, so equality shows that every
        // character of index.htm came out of the compressed section unchanged.
        assertEquals(ChmBook.jsTag + startPage(), get(url));

        ((ViewGroup) reader.webView.getParent()).getChildAt(1).performClick();
        // The click on the second child of the web view's parent opens the window that the control
        // keeps under 900000008; the list inside it is found by its adapter type. Its two rows are
        // the start page and, at row 1, Chapter two.
        ListView contents = contentsList(reader.mControl.windows.get(900000008));
        assertEquals(2, contents.getCount());
        assertEquals("Chapter two", ((ChapterNode) contents.getItemAtPosition(1)).mName);
        // Tapping row 1 must load chapter2.htm from the same server, and that body holds the
        // second page's text.
        contents.performItemClick(null, 1, 1);
        url = shadowOf(reader.webView).getLastLoadedUrl();
        assertEquals(ChmConfig.getInstance().getBaseUrl() + "/chapter2.htm", url);
        assertTrue(get(url).contains("<p>The second page.</p>"));
    }

    @Test
    public void aChmWhoseContentsFileIsStoredUncompressedListsItsPages() throws Exception {
        // The contents text that the patched directory entry points at. Its two sitemap objects
        // must give the same two rows as the compressed contents file. The text is ASCII, so
        // hhc.length() is also its UTF-8 byte count, which the length bytes and the copy below
        // rely on.
        String hhc = "<html><body><ul>\n"
                + "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Start page\"><param name=\"Local\" value=\"index.htm\"></object>\n"
                + "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Chapter two\"><param name=\"Local\" value=\"chapter2.htm\"></object>\n"
                + "</ul></body></html>\n";
        byte[] chm = archive();
        // The directory entry of /toc.hhc: section 1 (1 byte), offset (3 bytes), length (2 bytes).
        // It is pointed at a copy of the file appended to the archive, in section 0.
        int entry = indexOf(chm, "/toc.hhc".getBytes("UTF-8")) + 8;
        // The offset is chosen so that the little-endian int read at 0x58 plus this offset equals
        // chm.length, the position where the copy is appended.
        int offset = chm.length - java.nio.ByteBuffer.wrap(chm).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0x58);
        // The array grows by the text's length; the new zero tail is filled by the arraycopy
        // below.
        byte[] stored = Arrays.copyOf(chm, chm.length + hhc.length());
        // The entry's section number becomes 0.
        stored[entry] = 0;
        // The offset takes three bytes of 7 bits each, with the high bit set on all but the last,
        // so it must stay below 2^21. For 20000: 20000>>14 = 1 gives 0x81, (20000>>7)&0x7f = 28
        // gives 0x9C, and 20000&0x7f = 32 gives 0x20, since 1*16384 + 28*128 + 32 = 20000.
        stored[entry + 1] = (byte) (0x80 | offset >> 14);
        stored[entry + 2] = (byte) (0x80 | (offset >> 7) & 0x7f);
        stored[entry + 3] = (byte) (offset & 0x7f);
        // The length takes two such bytes, so the contents text must stay under 16384 bytes; it
        // reads back as (first&0x7f)*128 + second.
        stored[entry + 4] = (byte) (0x80 | hhc.length() >> 7);
        stored[entry + 5] = (byte) (hhc.length() & 0x7f);
        // The text's bytes go at the old end of the archive, the place the new offset points to.
        System.arraycopy(hhc.getBytes("UTF-8"), 0, stored, chm.length, hhc.length());

        // The patched archive is opened straight in the reader; after three seconds its contents
        // list must show the same two rows.
        Activity_BookBrowser_HTML reader = (Activity_BookBrowser_HTML) host.start(new Intent(host.app, Activity_BookBrowser_HTML.class).putExtra("FilePath", write("stored.chm", stored)));
        host.run(3000);
        ((ViewGroup) reader.webView.getParent()).getChildAt(1).performClick();
        ListView contents = contentsList(reader.mControl.windows.get(900000008));
        assertEquals(2, contents.getCount());
        assertEquals("Chapter two", ((ChapterNode) contents.getItemAtPosition(1)).mName);
    }

    /**
     * Returns the first index where part occurs, or -1; each step compares a copied slice, which
     * is enough for one archive.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first search: the view itself if it is a ListView with a FlatChapterAdapter, otherwise
     * the first match among its children in order. It returns null when nothing matches, and also
     * for a null view, because instanceof fails and the loop never runs.
     */
    private static ListView contentsList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof FlatChapterAdapter) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = contentsList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Stores a record of the given type with the current time as its read time, opens the shelf
     * and taps grid position 0. The caller relies on the new book being in that row, and reads the
     * reader from host.current() after half a second.
     */
    private void openFromShelf(String path, int type) {
        BookItem item = new BookItem(path);
        item.mType = type;
        item.mReadTime = System.currentTimeMillis();
        DBAdapter.getInstance().insertBook(item);
        ActivityBookShelf home = (ActivityBookShelf) host.start(new Intent(host.app, ActivityBookShelf.class));
        ((BookShelfFragment) home.getCurrentFragment()).shelfGrid.performItemClick(null, 0, 0);
        host.run(500);
    }

    @Test
    public void onlineBooksOfTypes8And23OpenFromTheirShelfRows() throws Exception {
        // A one-line text file shelved as type 23 must open in the TXT reader as a PlainTextBook,
        // with that line on its page.
        String text = PATH.getBookDir() + "serial.txt";
        FILE.writePathContent(text, "The first chapter of the serial.\n");
        openFromShelf(text, 23);
        Activity_BookBrowser_TXT reader = (Activity_BookBrowser_TXT) host.current();
        assertTrue(reader.mBook instanceof PlainTextBook);
        assertEquals("The first chapter of the serial.", reader.mFragment.mPageView.getText().toString().trim());
        // Its record is removed before the EPUB is inserted, so the shelf's first row no longer
        // holds the text book.
        DBAdapter.getInstance().deleteBook(text);

        String epub = PATH.getBookDir() + "serial.epub";
        // The smallest EPUB the reader needs: container.xml points at content.opf, whose spine
        // lists the single chapter c1.xhtml.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
            put(zip, "content.opf", "<package><metadata><dc:title>Serial</dc:title></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "c1.xhtml", "<html><body><p>Chapter one of the EPUB.</p></body></html>");
        }
        // Shelved as type 8, the EPUB opens in the same TXT reader as an EpubBook2 showing its one
        // paragraph.
        openFromShelf(epub, 8);
        reader = (Activity_BookBrowser_TXT) host.current();
        assertTrue(reader.mBook instanceof EpubBook2);
        assertEquals("Chapter one of the EPUB.", reader.mFragment.mPageView.getText().toString().trim());
    }

    /**
     * Each entry is written as UTF-8 and closed before the next one starts, as ZipOutputStream
     * requires.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }
}
