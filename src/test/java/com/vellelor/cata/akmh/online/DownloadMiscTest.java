/*
 * Runs download-related background jobs against a local HTTP server started by Backend: settings
 * backup and restore, a book form upload, a magazine recommendation zip, the web view's CSS/JS
 * cache, a byte-range video proxy and a video preload. Each test puts files on the server with
 * write or writeBytes and starts a job. It then polls with await until a toast, a callback entry
 * or a file state shows the background work ended. Finally it checks the server's recorded forms,
 * hits and ranges. setUp resets static state before every test so one test's leftovers cannot
 * steer the next.
 */
package com.vellelor.cata.akmh.online;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import android.support.v4.app.Fragment;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.download5.BackupRestoreManager;
import app.download5.BookUploadTask;
import app.download5.MagazineRecommend;
import app.download5.UploadTask;
import app.download5.WebViewCache;
import app.preload.PreloadListenerAdapter;
import http.HttpContext;
import manager.PreloadManager;
import server.StandInServer;
import video.VideoItem;
import video.cache.CacheDirs;
import video.cache.VideoProxyCache;
import webserver.ChmConfig;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads' side jobs against the stand-in server: settings backup and restore, the book
 * form upload and the magazine zip, the web pages' CSS/JS cache (from the home screen's web tab),
 * the video proxy cache and preload. Only the web cache has a screen; the others are called as
 * their (absent) callers would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMiscTest {
    /**
     * Drives the app (launch, taps, reaching the home screen) and supplies the Application used to
     * look up expected toast strings.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test takes the server from Backend.start, and its assertions read that server's
        // records; the server is stopped only after the last test.
        server = Backend.start();
        // Dropping the static instance keeps the previous test's manager, with its backingUp,
        // restoring and restoreTask values, from being reused.
        BackupRestoreManager.instance = null;
        WebFragment.sCacheConfigFetched = false;
        // The preload test waits for this list to become empty, so entries left by an earlier test
        // would stall or fool that wait.
        PreloadManager.preloaders.clear();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Test
    public void backupThenRestoreBringsAChangedSettingBack() throws Exception {
        // The server keeps backups per logged-in user, which is why the check below looks for the
        // key "alice".
        Account.getInstance().onLogin("alice", "s1");
        // The skin is set to night before the backup and to day before the restore, so reading
        // night afterwards proves the restored settings replaced the live ones.
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo("night");
        final BackupRestoreManager manager = BackupRestoreManager.getInstance();
        String url = URL.URL_BASE_PHP + "/zybk/api/backup";

        // The listener clears the flag, posts its toast to the main thread and then deletes the
        // zip, all on the upload's thread: wait for the toast shown and the zip gone.
        manager.backupData(url);
        await(() -> !manager.backingUp && ShadowToast.shownToastCount() > 0 && !FILE.isExist(manager.zipPath));
        assertEquals(host.app.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        // The upload reached the server and was stored under the logged-in user's name.
        assertTrue(server.backups.containsKey("alice"));
        assertFalse(FILE.isExist(manager.zipPath));

        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo("day");
        manager.restoreData(url);
        // The count must exceed one because the backup's toast is already counted; waiting for a
        // second one makes the latest toast the restore's.
        await(() -> !manager.restoring && ShadowToast.shownToastCount() > 1 && !FILE.isExist(manager.zipPath));
        assertEquals(host.app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals("night", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertFalse(FILE.isExist(manager.zipPath));
    }

    @Test
    public void restoreWithNothingStoredFailsAndARunningRestoreIsWaitedFor() throws Exception {
        // Nothing was ever backed up for bob, so the restore can only end with the error toast.
        Account.getInstance().onLogin("bob", "s2");
        final BackupRestoreManager manager = BackupRestoreManager.getInstance();
        manager.restoreData(URL.URL_BASE_PHP + "/zybk/api/backup");
        await(() -> !manager.restoring && ShadowToast.shownToastCount() > 0 && !FILE.isExist(manager.zipPath));
        assertEquals(host.app.getString(R.string.restore_error), ShadowToast.getTextOfLatestToast());
        assertFalse(FILE.isExist(manager.zipPath));

        // One already running: the second only asks to wait.
        Object running = manager.restoreTask;
        // Setting the flag by hand makes the manager believe a restore is running without starting
        // one; restoreTask was captured first so the identity check shows no new task replaced it.
        manager.restoring = true;
        manager.restoreData(URL.URL_BASE_PHP + "/zybk/api/backup");
        // The waiting toast is posted to the main thread, so the looper must run before the latest
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app.getString(R.string.waiting_restore), ShadowToast.getTextOfLatestToast());
        assertTrue(running == manager.restoreTask);
    }

    /** Records how an upload ended: "ok PATH" or "error PATH". */
    private static UploadTask.UploadCallback record(final List<String> results) {
        // Callbacks arrive on the upload's thread; tests poll the list with await and compare its
        // first entry with the book's file path.
        return new UploadTask.UploadCallback() {
            @Override
            public void onSuccess(String path) {
                results.add("ok " + path);
            }

            @Override
            public void onError(String path) {
                results.add("error " + path);
            }
        };
    }

    private static BookItem book(int id, int type, String content) throws Exception {
        // The file's byte length is what the server later sees as booksize: "twelve bytes" is 12
        // bytes in UTF-8, matching the asserted 12.
        File file = new File(PATH.getBookDir(), "book" + id + ".txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        BookItem book = new BookItem(file.getAbsolutePath());
        book.mBookID = id;
        book.mType = type;
        book.mName = "Book " + id;
        return book;
    }

    @Test
    public void theBookFormIsUploaded() throws Exception {
        BookItem book = book(77, 10, "twelve bytes");
        List<String> results = new ArrayList<>();
        BookUploadTask task = new BookUploadTask(URL.URL_BASE_PHP + "/zybk/api/book/upload");
        task.setCallback(record(results));
        task.setChapterCount(12);
        task.setFeatures(new ArrayList<>(Arrays.asList("serial")));
        // The third argument comes back as the form's version field, here "5".
        task.upload(book, "session=s1", 5);
        await(() -> !results.isEmpty());

        assertEquals("ok " + book.mFile, results.get(0));
        Map<String, String> form = server.bookUploads.get(0);
        assertEquals("77", form.get("bookid"));
        assertEquals("10", form.get("booktype"));
        assertEquals("5", form.get("version"));
        // The parameter field is itself a JSON object with a head section (name, size, chapter
        // count) and a features array.
        JSONObject parameter = new JSONObject(form.get("parameter"));
        assertEquals("Book 77", parameter.getJSONObject("head").getString("bookname"));
        assertEquals(12, parameter.getJSONObject("head").getInt("booksize"));
        assertEquals(12, parameter.getJSONObject("head").getInt("chapcount"));
        assertEquals("serial", parameter.getJSONArray("features").getString(0));
    }

    @Test
    public void aNewerMagazineZipIsSavedAndNoneNewerLeavesTheDeleteMarker() throws Exception {
        BookItem magazine = book(5, 3, "magazine");
        byte[] zip = "zip of the recommendations".getBytes(StandardCharsets.UTF_8);
        writeBytes("files/mag5.zip", zip);
        // The server's catalog says magazine 5 has zip version 3, fetched from the path written
        // just above.
        write("magazines.json", "{'5': {'zip_version': 3, 'zip_url': '/files/mag5.zip'}}");
        String save = PATH.getCacheDir() + "mag5.zip";
        String url = URL.URL_BASE_PHP + "/zybk/api/magazine/recommend?";

        List<String> results = new ArrayList<>();
        MagazineRecommend recommend = new MagazineRecommend(url);
        recommend.setCallback(record(results));
        // The local version 2 is older than the server's 3, so the zip is downloaded into save and
        // no ".tmp" file is left beside it.
        recommend.upload(magazine, save, 2);
        await(() -> !results.isEmpty());
        assertEquals("ok " + magazine.mFile, results.get(0));
        assertArrayEquals(zip, Files.readAllBytes(new File(save).toPath()));
        assertFalse(FILE.isExist(save + ".tmp"));

        // Version 3 is the newest: code 9005, and the kept version is marked for deletion.
        new File(PATH.getBookRecomendPath(magazine.mFile), "3").mkdirs();
        results.clear();
        // With local version 3 equal to the server's, nothing is downloaded, the callback reports
        // an error and the delete marker file appears.
        recommend.upload(magazine, save, 3);
        await(() -> !results.isEmpty());
        assertEquals("error " + magazine.mFile, results.get(0));
        assertTrue(FILE.isExist(PATH.getBookRecomendDelSignalFile(magazine.mFile)));
    }

    private static String text(WebResourceResponse response) throws Exception {
        // try-with-resources closes the response stream; the loop copies in 4096-byte reads until
        // end of stream and then decodes the bytes as UTF-8.
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static WebResourceRequest request(final String url) {
        // A minimal GET sub-resource request with no headers; only the URL varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
    }

    private static String repeat(String text, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    @Test
    public void theWebTabSyncsTheCssAndJsCacheAndServesCachedCss() throws Exception {
        // Each file is 100 repetitions of a line, so the two files together outweigh the zip the
        // server offers, the case in which the cache fetches the zip instead of each file.
        String css = repeat("body { color: #333; }\n", 100);
        write("files/webcache/app.css", css);
        write("files/webcache/app.js", repeat("var a = 1;\n", 100));

        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        ActivityBookShelf home = (ActivityBookShelf) host.current();
        // Opens the web store tab; idling the main looper lets the fragment switch finish before
        // getCurrentFragment is read.
        home.mTabBar.getChildAt(MainTabConfig.TAB_STORE_INDEX).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment store = home.getCurrentFragment();
        // Cache names are the server path with slashes turned into underscores:
        // "files/webcache/app.css" becomes "files_webcache_app.css".
        final File cachedCss = new File(WebViewCache.getCachePath("files_webcache_app.css"));
        final File cachedJs = new File(WebViewCache.getCachePath("files_webcache_app.js"));
        await(() -> cachedCss.exists() && cachedJs.exists());
        // Both were missing and add up to more than their zip: the zip came, unpacked and deleted.
        assertEquals(1, server.hits("/zybk/api/webview/cache.zip"));
        assertEquals(0, server.hits("/files/webcache/app.css"));
        assertFalse(new File(WebViewCache.getCachePath("webcache.zip")).exists());

        WebView web = (WebView) store.getView().findViewById(R.id.web_view);
        String page = URL.URL_BASE_PHP + "/files/webcache/app.css";
        // Calls the WebViewClient installed on the store's WebView directly; a URL matching a
        // cached file is answered with the cached CSS and its MIME type.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(page));
        assertEquals("text/css", response.getMimeType());
        assertEquals(css, text(response));
        // Adding a query string stops the match, and a null answer lets the WebView load the URL
        // itself.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(page + "?v=2")));
    }

    @Test
    public void anUnchangedConfigDeletesNothingAndAChangedOneFetchesWhatIsMissing() throws Exception {
        write("files/webcache/app.css", repeat("p { margin: 0; }\n", 100));
        final File css = new File(WebViewCache.getCachePath("files_webcache_app.css"));
        // The config fetch is started without any screen, and the wait ends once the first sync
        // has written the CSS file.
        new WebViewCache().fetchCacheConfig();
        await(() -> css.exists());
        // The stray file is not listed in the server's config and is used to see when a sync
        // deletes unlisted files.
        File stray = new File(WebViewCache.getCachePath("old.js"));
        Files.write(stray.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        new WebViewCache().fetchCacheConfig();
        // Two config hits confirm the second fetch happened; the sleep gives any deletion time to
        // run, and the stray file surviving shows an unchanged config removes nothing.
        await(() -> server.hits("/zybk/api/webview/cache") == 2);
        Thread.sleep(300);
        assertTrue(stray.exists());

        // A new file on the server: the config changes, the stray file goes, the new one comes alone.
        write("files/webcache/extra.js", "var b = 2;\n");
        final File extra = new File(WebViewCache.getCachePath("files_webcache_extra.js"));
        new WebViewCache().fetchCacheConfig();
        await(() -> extra.exists() && !stray.exists());
        // One hit means the new script was fetched on its own rather than through the zip, while
        // the CSS already cached stays in place.
        assertEquals(1, server.hits("/files/webcache/extra.js"));
        assertTrue(css.exists());
    }

    private static byte[] video(int size) throws Exception {
        byte[] data = new byte[size];
        // The fixed seed gives the same bytes on every run, and the data is served from the server
        // as clip.mp4.
        new Random(7).nextBytes(data);
        writeBytes("files/clip.mp4", data);
        return data;
    }

    /** A GET of the local server with a Range from start on: the answer's body. */
    private static byte[] get(String path, int start) throws Exception {
        // The port is the base URL with everything up to its last colon removed, so a base URL
        // ending ":8080" yields "8080".
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(ChmConfig.getInstance().getBaseUrl().replaceAll(".*:", "")))) {
            OutputStream out = socket.getOutputStream();
            // The request sends an open-ended Range; the loop below reads until the server closes
            // the socket, so the whole remaining body is captured.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=" + start + "-\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                all.write(buffer, 0, n);
            }
            byte[] bytes = all.toByteArray();
            // ISO-8859-1 maps each byte to one char, so the index of the blank line found in the
            // header text is also a byte offset, and the body starts 4 bytes after it.
            String head = new String(bytes, 0, Math.min(bytes.length, 400), StandardCharsets.ISO_8859_1);
            assertTrue(head, head.startsWith("HTTP/1.1 206"));
            int body = head.indexOf("\r\n\r\n") + 4;
            return Arrays.copyOfRange(bytes, body, bytes.length);
        }
    }

    @Test
    public void aByteRangeIsServedThroughTheChunkFilesThenFromCache() throws Exception {
        // Making the clip 100000 bytes longer than one block and reading from 5000 bytes before
        // the block's end makes the request span two blocks.
        byte[] data = video(VideoProxyCache.blockSize + 100000);
        ChmConfig.getInstance().setHandler(new VideoProxyCache(new HttpContext()), 0);
        assertTrue(ChmConfig.getInstance().start());
        String source = URL.URL_BASE_PHP + "/files/clip.mp4";
        // The original video URL travels encoded in the path query parameter of the local proxy.
        String path = "/video?path=" + Uri.encode(source);
        int start = VideoProxyCache.blockSize - 5000;

        assertArrayEquals(Arrays.copyOfRange(data, start, data.length), get(path, start));
        // One chunk file per block is expected, named a hex key followed by _0 or _1.
        File[] chunks = CacheDirs.getCacheDir().listFiles((dir, name) -> name.matches("[0-9a-f]+_[01]"));
        assertEquals(2, chunks.length);
        List<String> fetched = server.ranges("clip.mp4");
        assertTrue(fetched.toString(), fetched.containsAll(Arrays.asList("0-2097151", "2097152-4194303")));

        // A second read 10 bytes later falls in the same chunks; an unchanged list of fetched
        // ranges shows it was served from the chunk files without new requests to the server.
        assertArrayEquals(Arrays.copyOfRange(data, start + 10, data.length), get(path, start + 10));
        assertEquals(fetched, server.ranges("clip.mp4"));
    }

    @Test
    public void aPreloadFillsItsTempFileAndReports200WhenCached() throws Exception {
        byte[] data = video(50000);
        String dir = PATH.getCacheDir() + "preload/";
        new File(dir).mkdirs();
        // The temp file checked below must hold the first 1001 bytes of the clip.
        final VideoItem item = new VideoItem(URL.URL_BASE_PHP + "/files/clip.mp4", dir, false, 1000);
        final List<Integer> statuses = new ArrayList<>();
        PreloadListenerAdapter listener = new PreloadListenerAdapter() {
            @Override
            public void onStatus(VideoItem video, int status) {
                statuses.add(status);
            }

            @Override
            public void onError(VideoItem video, int errorCode, String errorMsg) {
                // Errors are stored negated so they can be told apart from the status codes in one
                // list.
                statuses.add(-errorCode);
            }
        };

        PreloadManager.preload(host.app, item, listener);
        // The manager's list of active preloaders emptying shows the preload has finished, not
        // just reported its first status.
        await(() -> !statuses.isEmpty() && PreloadManager.preloaders.isEmpty());
        assertEquals(Integer.valueOf(206), statuses.get(0));
        File temp = utils.FileUtils.getTempFile(dir, item.getCacheKey());
        assertArrayEquals(Arrays.copyOf(data, 1001), Files.readAllBytes(temp.toPath()));

        // No await follows, so the 200 for the already-cached item is reported during this call,
        // and the server still shows just the single range request from the first preload.
        PreloadManager.preload(host.app, item, listener);
        assertEquals(Arrays.asList(206, 200), statuses);
        assertEquals(1, item.status);
        assertNotNull(server.ranges("clip.mp4"));
        assertEquals(1, server.ranges("clip.mp4").size());
    }
}
