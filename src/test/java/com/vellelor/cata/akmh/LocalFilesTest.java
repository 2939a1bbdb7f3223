/*
 * Drives the app under Robolectric through an AppHost, with the local Backend server answering
 * network calls, to check local-file features end to end. Covered are a hand-built dictionary
 * index read by DictLookup, a book uploaded over a raw socket to the WiFi transfer page reached
 * from the QR scanner, pinned book shortcuts that fetch or open a book, and office documents
 * opened from a file manager. The local files page is covered with its sorting, path tree,
 * scanning, shelf adding and letter index. The tests reach app state through getInstance
 * singletons and PATH's book folder, and the Backend is stopped once after the class. Helpers poll
 * with time limits and run the host between checks, because pages load their lists off the test's
 * thread.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.cata.akmh.online.Backend;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.book.BookHolder;
import app.dict.DictLookup;
import app.shortcut.ShortcutHelper;
import router.ActivityNavigator;
import ui.letterindex.LetterIndexAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local files: WiFi transfer from the scanner, the offline dictionary, book shortcuts and office
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host; every
     * helper below that starts pages, answers dialogs or runs the looper goes through it.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs once after all tests in the class, so a Backend server that one test starts is not torn
     * down between tests.
     */
    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /**
     * Writes the four bytes of value lowest first (little-endian), as the header, index and word
     * records below all need; 44 becomes 2C 00 00 00.
     */
    private static void writeIntLE(RandomAccessFile out, int value) throws Exception {
        out.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /** A dictionary with "cat" and "cats" under a three-level index, as DictFile reads it. */
    private static File writeDictionary() throws Exception {
        // The layout built below is an 8-byte header, three 12-byte index entries, two word
        // records, then the payload bytes that the records point into.
        File file = File.createTempFile("dict", ".idx");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The header is two ints, 0 then 1, filling bytes 0 to 7, so the first index entry
            // starts at byte 8.
            writeIntLE(out, 0);
            writeIntLE(out, 1);
            // Each entry is a character, a count and an offset. With an 8-byte header and 12 bytes
            // per entry, 'c' points at 20 where the 'a' entry begins, 'a' points at 32 where 't'
            // begins, and 't' with count 2 points at 44, the first byte after the index, where the
            // two word records sit.
            int[][] levels = {{'c', 1, 20}, {'a', 1, 32}, {'t', 2, 44}};
            for (int[] entry : levels) {
                writeIntLE(out, entry[0]);
                writeIntLE(out, entry[1]);
                writeIntLE(out, entry[2]);
            }
            String[] words = {"cat", "cats"};
            // This is where the payload starts. Each word record holds its characters at two bytes
            // each, a two-byte zero end and two ints, so "cat" takes 6+2+8 = 16 bytes and "cats"
            // takes 8+2+8 = 18, giving 44+16+18 = 78.
            int data = 44 + (6 + 2 + 8) + (8 + 2 + 8);
            for (String word : words) {
                for (char c : word.toCharArray()) {
                    // Each character goes out as a little-endian 16-bit unit, low byte then zero,
                    // which works only because these words are ASCII.
                    out.write(new byte[]{(byte) c, 0});
                }
                // Two zero bytes end the word before its length and offset.
                out.write(new byte[]{0, 0});
                // The record's fields are length 5 and the payload offset: 78 for "cat", then 83
                // for "cats" once data has been advanced by 5.
                writeIntLE(out, 5);
                writeIntLE(out, data);
                data += 5;
            }
            // Bytes 78 to 82 are "felis" for "cat" and bytes 83 to 87 are "verba" for "cats".
            out.write("felisverba".getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Id 1 points at the built file and id 2 at a path with no file, so one lookup object holds
     * both a readable dictionary and a missing one.
     */
    @Test
    public void theDictionaryGivesAWordsDataAndZeroForAnUnknownWordOrAMissingFile() throws Exception {
        DictLookup dict = new DictLookup();
        dict.registerWord(1, writeDictionary().getPath());
        dict.registerWord(2, "/no/such/dictionary");

        // "cats" walks c, a, t through the index and then matches the second record, giving its 5
        // bytes from offset 83.
        assertEquals(5, dict.lookupWord(1, "cats").length);
        assertEquals("verba", new String(dict.lookupWord(1, "cats").data, 0, 5, "UTF-8"));
        assertEquals("felis", new String(dict.lookupWord(1, "cat").data, 0, 5, "UTF-8"));
        assertEquals(0, dict.lookupWord(1, "dog").length);
        // "cab" follows the "ca" path but finds no 'b' under 'a', so a partial match still gives
        // length 0, as does "dog", which fails at the first level.
        assertEquals(0, dict.lookupWord(1, "cab").length);
        // A registered path with no file behind it gives length 0 rather than an exception.
        assertEquals(0, dict.lookupWord(2, "cat").length);
    }

    /**
     * Reaches the transfer page as a user would. It grants camera and storage, opens the scanner
     * and shows it a QR code of a URL, then polls for up to 30 seconds, running the host 200 ms at
     * a time, until the transfer page is on top.
     */
    private WifiSendActivity openTransferFromTheScanner() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.startScanner();
        AppHost.showCode(new QRCodeWriter().encode("http://192.168.1.5:8080/", BarcodeFormat.QR_CODE, 300, 300));
        for (long end = System.currentTimeMillis() + 30000; !(host.current() instanceof WifiSendActivity)
                && System.currentTimeMillis() < end; ) {
            host.run(200);
        }
        return (WifiSendActivity) host.current();
    }

    /** Posts the file as SWFUpload's form does; cut drops that many bytes of the body's end (150: into the file). */
    private static String upload(int port, String name, byte[] content, int cut) throws Exception {
        // The fixed boundary separates three parts (the filename field, the file itself and an
        // Upload submit field), followed by the closing boundary.
        String boundary = "----------ae0cH2KM7GI3ei4";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        // The trailer after the file is 125 bytes: 4 for CRLF and dashes, 25 for the boundary, 51
        // for the Upload part's headers, 14 for its value and 31 for the closing line. A cut of
        // 150 therefore removes the trailer and the last 25 bytes of the content.
        body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n"
                + "--" + boundary + "--\r\n").getBytes("UTF-8"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // Content-Length always states the full body size, even when the cut bytes are left
            // out below, so the server gets fewer bytes than declared.
            out.write(("POST /?action=addBook HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; boundary="
                    + boundary + "\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body.toByteArray(), 0, body.size() - cut);
            out.flush();
            // Half-closing the output gives the server end of stream, so a cut body ends there
            // instead of the server waiting for the missing bytes; the socket can still read the
            // reply.
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads byte by byte until the server closes the connection, so the status line,
            // headers and JSON body come back as one string.
            for (int b; (b = in.read()) != -1; ) {
                reply.write(b);
            }
            return reply.toString("UTF-8");
        }
    }

    /**
     * Uploads one whole book and one cut short to the page's own port, then checks the file on
     * disk, the shelf database and the page closing on back.
     */
    @Test
    public void aBookSentOverWifiLandsInTheBookFolderAndOnTheShelfAndACutBodyIsRefused() throws Exception {
        WifiSendActivity transfer = openTransferFromTheScanner();
        // The page lists its own address, built from the loopback host and the port it listens on.
        assertTrue(host.texts().contains(host.app.getString(R.string.wifi_send_address, "http://127.0.0.1:" + transfer.mPort)));

        byte[] book = "Chapter 1\r\nA book that came over the air.".getBytes("UTF-8");
        String reply = upload(transfer.mPort, "air.txt", book, 0);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply, reply.contains("\"code\":0"));
        // The received notice comes asynchronously, so the test waits for it before checking the
        // file and the database.
        Backend.await(() -> host.texts().contains(host.app.getString(R.string.wifi_send_received, "air.txt")));
        File landed = new File(PATH.getBookDir() + "air.txt");
        assertEquals(new String(book, "UTF-8"), new String(Files.readAllBytes(landed.toPath()), "UTF-8"));
        assertNotNull(DBAdapter.getInstance().queryBook(landed.getPath()));

        // The 41-byte book with 150 bytes cut loses its last 25 bytes and the closing boundary.
        // The reply must be a 500 with code 1, and no partial file or database row may be left.
        String refused = upload(transfer.mPort, "half.txt", book, 150);
        assertTrue(refused, refused.startsWith("HTTP/1.1 500") && refused.contains("\"code\":1"));
        assertFalse(new File(PATH.getBookDir() + "half.txt").exists());
        assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "half.txt"));

        // Either state passes because the page may still be finishing when the check runs.
        host.back();
        assertTrue(transfer.isDestroyed() || transfer.isFinishing());
    }

    private Intent pinnedIntent() {
        java.util.List<ShortcutInfo> pinned = host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        return pinned.get(pinned.size() - 1).getIntent();
    }

    /**
     * A shortcut for book id 7301 first downloads the book from the Backend and adds it to the
     * shelf; a second launch of the same shortcut opens the reader on the saved file without
     * downloading again.
     */
    @Test
    public void aBookShortcutCarriesTheReadbookLinkFetchesTheBookOffTheShelfOnceAndThenOpensIt() throws Exception {
        server.StandInServer server = Backend.start();
        // books.json maps id 7301 to the file name and book type 10; the file itself is served
        // from files/far.ebk3, written below.
        Backend.write("books.json", "{'7301':{'bookName':'Far Shore','file':'far.ebk3','bookType':10}}");
        // An EBK3 book is a zip read as an EPUB is.
        ByteArrayOutputStream ebk3 = new ByteArrayOutputStream();
        // A minimal EPUB-shaped archive: container.xml names content.opf, whose spine lists one
        // chapter file.
        try (ZipOutputStream zip = new ZipOutputStream(ebk3)) {
            String[][] entries = {{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>"},
                    {"content.opf", "<package><manifest><item id=\"c0\" href=\"c0.xhtml\"/></manifest><spine><itemref idref=\"c0\"/></spine></package>"},
                    {"c0.xhtml", "<html><body><p>The far shore.</p></body></html>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("UTF-8"));
            }
        }
        Backend.writeBytes("files/far.ebk3", ebk3.toByteArray());
        BookHolder holder = new BookHolder();
        holder.bookId = 7301;
        holder.bookType = 10;
        holder.bookName = "Far Shore";
        // Pinning goes through the platform ShortcutManager, so the test reads the intent back
        // from the pinned list.
        ShortcutHelper.addShortcut(holder);
        Intent shortcut = pinnedIntent();
        // The link carries the source, book id 7301 and type 10 from the holder, and its target is
        // WelcomeActivity.
        assertEquals("ireader://com.vellelor.cata.akmh/readbook?from=shortcut_book&bookid=7301&type=10", shortcut.getData().toString());
        assertEquals(WelcomeActivity.class.getName(), shortcut.getComponent().getClassName());

        // The shortcut intent is copied so that the flag added here does not change the intent
        // reused for the second launch.
        host.start(new Intent(shortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Answers the dialog that the first launch puts up, as openFromAFileManager does when a
        // dialog is showing.
        host.tap(true);
        // Polls while running the host in 200 ms steps, because the download and the database
        // insert happen off the test's thread.
        Backend.await(() -> {
            host.run(200);
            return DBAdapter.getInstance().queryBook(PATH.getBookDir() + "far.ebk3") != null;
        });
        // So far there has been exactly one download call, and type 10 from books.json is kept in
        // the database row.
        assertEquals(1, server.hits("/zybk/api/book/download"));
        assertEquals(10, DBAdapter.getInstance().queryBook(PATH.getBookDir() + "far.ebk3").mType);

        // On the second launch the book is already on the shelf, so no dialog is answered and the
        // shortcut must lead straight to the reader.
        host.start(new Intent(shortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Backend.await(() -> {
            host.run(200);
            return host.current() instanceof Activity_BookBrowser_TXT;
        });
        assertEquals(PATH.getBookDir() + "far.ebk3", host.current().getIntent().getStringExtra("FilePath"));
        // The hit count stays at 1, showing that the reader opened the stored file.
        assertEquals("no second fetch", 1, server.hits("/zybk/api/book/download"));
    }

    /**
     * A shortcut built from a local path, with no book id, opens that file in the text reader.
     */
    @Test
    public void aLocalBookShortcutOpensTheFile() throws Exception {
        File book = new File(PATH.getBookDir() + "kept.txt");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "Chapter 1\nKept close.".getBytes("UTF-8"));
        BookHolder holder = new BookHolder();
        holder.bookName = "kept";
        holder.bookPath = book.getPath();
        ShortcutHelper.addShortcut(holder);

        host.start(pinnedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The launch's dialog is answered and the host runs for three seconds before the current
        // page is checked.
        host.tap(true);
        host.run(3000);
        assertTrue(host.current() instanceof Activity_BookBrowser_TXT);
        assertEquals(book.getPath(), host.current().getIntent().getStringExtra("FilePath"));
    }

    /**
     * Sends a VIEW intent for a Word document as a file manager would and checks that the manifest
     * routes it to WelcomeActivity. It then starts that page directly, answers any dialog and runs
     * for 3 seconds. It returns the first ActivityBookShelf among the host's pages, or null if
     * none opened.
     */
    private Activity openFromAFileManager(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/msword");
        assertEquals(WelcomeActivity.class.getName(), host.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        host.start(view.setClass(host.app, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (host.dialog() != null) {
            host.tap(true);
        }
        host.run(3000);
        for (Activity activity : host.activities) {
            if (activity instanceof ActivityBookShelf) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Opening a .doc before the office plugin is installed prompts for the plugin. After install,
     * with a saved position of 0.4, the shelf launches the office app for a result with a content
     * URI and that position. A file that does not exist launches nothing with the office request
     * code.
     */
    @Test
    public void anOfficeFileAsksForThePluginThenOpensInTheOfficeAppAtItsSavedPlace() throws Exception {
        File doc = new File(host.app.getFilesDir(), "Download/report.doc");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "office bytes".getBytes("UTF-8"));

        // The returned shelf is not needed here; only the install prompt text is checked.
        openFromAFileManager(doc);
        assertTrue(host.texts().contains(host.app.getString(R.string.install_office_plugin)));

        // Provides the plugin package with this metadata, and installFromZip must then report
        // success.
        AppHost.downloadPlugin("plugin_office", "{'name':'plugin_office','mainClass':'Main','version':2,'packageNames':['com.vellelor.cata.akmh']}");
        assertTrue(PluginFactory.createPlugin("plugin_office").installFromZip());
        // A shelf row for the same path with 40% read, which the office launch must pass on as
        // ViewProgress.
        BookItem saved = new BookItem(doc.getPath());
        saved.mReadPercent = 0.4f;
        DBAdapter.getInstance().insertBook(saved);
        Activity shelf = openFromAFileManager(doc);

        // The office app is started for a result from the shelf, not from the entry page.
        Intent office = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals("cn.wps.moffice.documentmanager.PreStartActivity2", office.getComponent().getClassName());
        // The document goes out as a content URI under the app's provider authority, not as the
        // file URI it arrived with.
        assertEquals("content", office.getData().getScheme());
        assertEquals("com.vellelor.cata.akmh.provider", office.getData().getAuthority());
        assertEquals(0.4f, office.getFloatExtra("ViewProgress", 0), 0.001);
        assertNotNull(DBAdapter.getInstance().queryBook(doc.getPath()));

        // gone.doc was never written, so this launch must not produce an office request.
        openFromAFileManager(new File(doc.getParent(), "gone.doc"));
        // Drains every pending start-for-result on the shelf; none may carry 8464, the request
        // code the office launch is shown to use in the next test.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(shelf).getNextStartedActivityForResult()) != null; ) {
            assertFalse(next.requestCode == 8464);
        }
    }

    @Test
    public void anOfficeFileOpensInTheOfficeAppInTheShelfsTaskSoItsResultComesBack() throws Exception {
        File doc = new File(host.app.getFilesDir(), "Download/notes.doc");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "office bytes".getBytes("UTF-8"));
        AppHost.downloadPlugin("plugin_office", "{'name':'plugin_office','mainClass':'Main','version':2,'packageNames':['com.vellelor.cata.akmh']}");
        assertTrue(PluginFactory.createPlugin("plugin_office").installFromZip());

        // The first start-for-result from the shelf is the office launch.
        Activity shelf = openFromAFileManager(doc);
        org.robolectric.shadows.ShadowActivity.IntentForResult office = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(8464, office.requestCode);
        // A launch for a result in a new task gets RESULT_CANCELED at once.
        assertEquals(0, office.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Creates the file and its folders with a short chapter text, then sets the modified time that
     * the time sort compares.
     */
    private static File write(String path, long modified) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("Chapter 1\nThe text of " + file.getName()).getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    /** The local files page, opened by its route from the home screen, once its list is in. */
    private ActivityLocalImage openLocalFiles() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity shelf = host.start(new Intent(host.app, ActivityBookShelf.class));
        // Opens the page by its route from the shelf, then polls for up to 20 seconds in 100 ms
        // steps until the page is on top.
        ActivityNavigator.startFragment(false, shelf, "page://LocalBookFragment", null, -1, false);
        for (long end = System.currentTimeMillis() + 20000; !(host.current() instanceof ActivityLocalImage)
                && System.currentTimeMillis() < end; ) {
            host.run(100);
        }
        ActivityLocalImage local = (ActivityLocalImage) host.current();
        // The list fills in asynchronously, so returning before it has rows would make the first
        // assertions race the load.
        Backend.await(() -> local.pageView.getCount() > 0);
        return local;
    }

    /**
     * Flattens the list to strings: a label row becomes its title in brackets, such as "[A]", and
     * any other row its file name, so whole listings compare with equals.
     */
    private static List<String> rows(ActivityLocalImage local) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < local.pageView.getCount(); i++) {
            rows.add(local.pageView.getItem(i).isLabel() ? "[" + local.pageView.getItem(i).mTitle + "]" : local.pageView.getItem(i).mFileName);
        }
        return rows;
    }

    /**
     * Clicks every TextView in the tree whose text matches exactly, depth first, without stopping
     * at the first match.
     */
    private static void tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Waits until the listing equals the expected rows, in order.
     */
    private static void await(ActivityLocalImage local, List<String> expected) throws Exception {
        Backend.await(() -> rows(local).equals(expected));
    }

    /**
     * Starts on the book folder and tries the three sort choices from the options menu. It then
     * fails on a vanished folder, opens a real one, jumps to the parent through the path tree and
     * steps back until the page finishes.
     */
    @Test
    public void localFilesOpenOnTheBookFolderSortFromTheMenuJumpUpThePathTreeAndGoBackUpToClosing() throws Exception {
        String books = PATH.getBookDir();
        // The times are in milliseconds: beta is newest at 3000000, sub and gamma are 2000000,
        // alpha is 1000000 and gone is oldest at 500000.
        write(books + "beta.txt", 3000000L);
        write(books + "alpha.epub", 1000000L);
        write(books + "sub/gamma.txt", 2000000L);
        new File(books + "gone").mkdirs();
        new File(books + "gone").setLastModified(500000L);
        // sub's time is set after gamma.txt is written into it, because adding the file changes
        // the folder's modified time.
        new File(books + "sub").setLastModified(2000000L);
        ActivityLocalImage local = openLocalFiles();
        assertEquals(books, local.currentPath);
        // In the opening listing the folders come first under the label LETTERS[0], then each file
        // under its own letter label.
        await(local, java.util.Arrays.asList("[" + LetterIndexAdapter.LETTERS[0] + "]", "sub", "gone", "[A]", "alpha.epub", "[B]", "beta.txt"));

        // Opening the options menu makes the control show its sort popup, which is fetched from
        // its window map under the key 900000000.
        local.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
        View menu = local.mControl.windows.get(900000000);
        tapText(menu, host.app.getString(R.string.file_sort_name));
        // Name sort drops the letter labels and lists folders by name, then files by name; the
        // choice is stored as fileSortType 1.
        assertEquals(java.util.Arrays.asList("gone", "sub", "alpha.epub", "beta.txt"), rows(local));
        assertEquals(1, SPHelper.getInstance().getInt("fileSortType", 0));
        tapText(menu, host.app.getString(R.string.file_sort_time));
        // Time sort puts newer entries first among folders and among files: sub (2000000) before
        // gone (500000), and beta (3000000) before alpha (1000000).
        assertEquals(java.util.Arrays.asList("sub", "gone", "beta.txt", "alpha.epub"), rows(local));
        assertEquals(2, SPHelper.getInstance().getInt("fileSortType", 0));
        tapText(menu, host.app.getString(R.string.file_sort_type));
        // Type sort gives the same rows as name sort for these files and is stored as 3.
        assertEquals(java.util.Arrays.asList("gone", "sub", "alpha.epub", "beta.txt"), rows(local));
        assertEquals(3, SPHelper.getInstance().getInt("fileSortType", 0));
        // Back closes the popup, not the page, and leaves the menu able to open again.
        local.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(local.mControl.canShowMenu());

        // gone is removed from disk while its row is still listed.
        new File(books + "gone").delete();
        // Row 0 is gone, so tapping it shows the cannot-read toast and leaves all four rows in
        // place.
        local.fileListView.performItemClick(null, 0, 0);
        assertEquals(host.app.getString(R.string.file_no_can_read_dir), ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows(local).size());

        // Row 1 is sub; opening it lists gamma.txt under a G label and moves currentPath into the
        // folder.
        local.fileListView.performItemClick(null, 1, 1);
        await(local, java.util.Arrays.asList("[G]", "gamma.txt"));
        assertEquals(new File(books, "sub").getPath(), local.currentPath);

        // The path view opens a popup tree of folders. The loop keeps the last node named iReader,
        // which the assertion after the click shows is the parent of the book folder.
        local.pathView.performClick();
        PopupWindow tree = shadowOf(host.app).getLatestPopupWindow();
        ListView nodes = (ListView) tree.getContentView().findViewById(R.id.path_tree_list);
        int parent = -1;
        for (int i = 0; i < nodes.getAdapter().getCount(); i++) {
            if (nodes.getAdapter().getItem(i).toString().equals("iReader")) {
                parent = i;
            }
        }
        nodes.performItemClick(null, parent, parent);
        // The parent's listing includes the books folder, and currentPath ends with a slash.
        Backend.await(() -> rows(local).contains("books"));
        assertEquals(new File(books).getParent() + "/", local.currentPath);

        // One back tap goes up another level, to a listing that includes the iReader folder.
        local.findViewById(R.id.local_back).performClick();
        Backend.await(() -> rows(local).contains("iReader"));
        // Further back taps climb until the page finishes, giving up after 40.
        for (int i = 0; i < 40 && !local.isFinishing(); i++) {
            local.findViewById(R.id.local_back).performClick();
            host.run(100);
        }
        assertTrue(local.isFinishing());
    }

    /**
     * Scan more searches external storage for the chosen file types. With pdf unchecked in the
     * choice dialog, the txt and epub files in nested folders are found and the pdf is not.
     */
    @Test
    public void scanningMoreFindsTheChosenTypesAcrossTheStorageWithProgress() throws Exception {
        String storage = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        write(storage + "/Books/old.txt", 1000L);
        write(storage + "/Music/deep/song.epub", 2000L);
        write(storage + "/report.pdf", 3000L);
        write(PATH.getBookDir() + "here.txt", 3000L);
        ActivityLocalImage local = openLocalFiles();
        local.mToolbar.getMenu().performIdentifierAction(R.id.menu_local_image_scan_more_id, 0);
        View choices = ShadowDialog.getLatestDialog().findViewById(R.id.local_menu_scan).getRootView();
        // Clicks the checkbox labelled pdf, which turns it off, as the next line asserts.
        tapText(choices, "pdf");
        assertFalse(((CheckBox) findText(choices, "pdf")).isChecked());
        // Starts the scan with the remaining types.
        choices.findViewById(R.id.local_menu_scan).performClick();

        Backend.await(() -> rows(local).contains("old.txt") && rows(local).contains("song.epub"));
        assertFalse(rows(local).contains("report.pdf"));
        // The scan's progress counts the books it finds (ActivityLocalBase, message 798).
        String progress = shadowOf((android.app.ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString();
        // Either count passes because the message may be read after one find or after both.
        assertTrue(progress, progress.equals("Found 1 books") || progress.equals("Found 2 books"));
    }

    /**
     * Checks the list while the progress dialog is still up, by running the main looper one task
     * at a time.
     */
    @Test
    public void whileAScanRunsTheListShowsEveryBookFoundSoFar() throws Exception {
        String storage = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        write(storage + "/Books/old.txt", 1000L);
        write(storage + "/Music/deep/song.epub", 2000L);
        write(storage + "/report.pdf", 3000L);
        write(PATH.getBookDir() + "here.txt", 3000L);
        ActivityLocalImage local = openLocalFiles();
        local.mToolbar.getMenu().performIdentifierAction(R.id.menu_local_image_scan_more_id, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.local_menu_scan).performClick();
        // The scan runs off the main thread. Sleeping instead of running the looper waits until it
        // has found something without yet handing its messages to the page.
        for (long end = System.currentTimeMillis() + 10000; local.rootView.allList.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The page takes the scan's messages one at a time; the last (the whole list) closes the progress.
        List<String> shown = new ArrayList<>();
        // After each task the rows are recorded while the progress dialog shows, so shown ends as
        // the last listing seen before the final message closed the dialog.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            android.app.Dialog progress = ShadowProgressDialog.getLatestDialog();
            if (progress != null && progress.isShowing()) {
                shown = rows(local);
            }
        }
        assertEquals(3, shown.size());
    }

    /**
     * Returns the first TextView, depth first, whose text equals the given string, or null if
     * there is none.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Selects two of three files and adds them to the shelf. It expects a toast with count 2,
     * database rows for only those two, and a tap on a row to start the text reader on that file.
     */
    @Test
    public void selectedFilesGoOnTheShelfWithACountAndATapOpensOneInItsReader() throws Exception {
        String books = PATH.getBookDir();
        write(books + "beta.txt", 3000000L);
        write(books + "alpha.txt", 1000000L);
        write(books + "zeta.txt", 2000000L);
        ActivityLocalImage local = openLocalFiles();
        await(local, java.util.Arrays.asList("[A]", "alpha.txt", "[B]", "beta.txt", "[Z]", "zeta.txt"));
        // Positions 1 and 3 hold alpha.txt and beta.txt, with the labels at 0, 2 and 4; clicking
        // the first child of each row view selects it.
        for (int position : new int[]{1, 3}) {
            ((ViewGroup) local.pageView.getView(position, null, local.fileListView)).getChildAt(0).performClick();
        }
        local.findViewById(R.id.local_add_shelf).performClick();

        // The toast must equal the formatted string with count 2 and its bold tags stripped.
        Backend.await(() -> host.app.getString(R.string.file_tip_add2shelf, 2).replace("<b>", "").replace("</b>", "")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(DBAdapter.getInstance().queryBook(books + "alpha.txt"));
        assertNotNull(DBAdapter.getInstance().queryBook(books + "beta.txt"));
        assertNull(DBAdapter.getInstance().queryBook(books + "zeta.txt"));

        // Row 3 is beta.txt, so the tap must start the reader with beta.txt's path.
        local.fileListView.performItemClick(null, 3, 3);
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(books + "beta.txt", reader.getStringExtra("FilePath"));
    }

    /**
     * Among the twenty files no name starts with H and one starts with Z. The assertions show that
     * a letter with files gets a non-clickable grid item and a letter without files a clickable
     * one, and that tapping Z selects the [Z] label row.
     */
    @Test
    public void theLetterIndexEnablesOnlyLettersWithFilesAndJumpsToTheLabel() throws Exception {
        String books = PATH.getBookDir();
        for (String name : new String[]{"apple.txt", "avocado.txt", "banana.txt", "cherry.txt", "date.txt", "elder.txt", "fig.txt", "grape.txt", "kiwi.txt", "lemon.txt", "mango.txt", "melon.txt", "nut.txt", "olive.txt", "pear.txt", "plum.txt", "quince.txt", "raisin.txt", "yam.txt", "zucchini.txt"}) {
            write(books + name, 1000L);
        }
        ActivityLocalImage local = openLocalFiles();
        // zucchini.txt sorts last by name, so waiting for it waits for the whole listing.
        Backend.await(() -> rows(local).contains("zucchini.txt"));
        local.showLetterIndex();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview_label);
        LetterIndexAdapter letters = (LetterIndexAdapter) grid.getAdapter();
        int z = java.util.Arrays.asList(LetterIndexAdapter.LETTERS).indexOf("Z");
        int h = java.util.Arrays.asList(LetterIndexAdapter.LETTERS).indexOf("H");
        assertFalse(letters.getView(z, null, grid).isClickable());
        assertTrue(letters.getView(h, null, grid).isClickable());

        // The grid's item click moves the file list's selection to the row of the Z label.
        grid.performItemClick(null, z, z);
        assertEquals(rows(local).indexOf("[Z]"), local.fileListView.getSelectedItemPosition());
    }
}
