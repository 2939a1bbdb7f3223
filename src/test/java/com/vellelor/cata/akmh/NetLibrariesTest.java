/*
 * Exercises the app's network layers against the local Backend server. These include a JSON
 * envelope channel, gift and cover image loading with memory and disk caches, OkHttp-based get and
 * post executors, the network diagnosis page, the web page's JavaScript bridge, a cached plugin
 * request, a request queue and a file loader. Each test writes the files it serves and reads the
 * server's per-path hit counts to show how often repeated or cancelled requests reach it. Callback
 * results are collected in lists and waited on with awaitTimed.
 */
package com.vellelor.cata.akmh;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.online.Backend;
import app.file.FileLoader;
import app.file.JsonObjectRequest;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Files;
import app.net.DownloadResponse;
import app.net.Downloader;
import net.RetryPolicyConfig;
import android.graphics.drawable.Drawable;
import app.image.ImageFactory;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import java.util.Arrays;
import static com.vellelor.cata.akmh.online.Backend.write;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.ui.fragment.WebFragment;
import android.os.Bundle;
import android.os.Looper;
import download.DownloadManager;
import jsbridge.JsBridge;
import org.robolectric.shadows.ShadowWebView;
import static org.robolectric.Shadows.shadowOf;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import android.support.v4.app.FragmentActivity;
import org.robolectric.Robolectric;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.feedback.EmptyResultListener;
import app.feedback.GenericHolder;
import app.feedback.HttpJsonChannel;
import app.net.callback.ResponseCallback;
import app.net.client.NetResponse;
import gift.GiftImageTask;
import gift.GiftInfo;
import net.lorvania.GetExecutor;
import net.lorvania.NetExecutor;
import net.lorvania.PostExecutor;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static com.vellelor.cata.akmh.online.Backend.awaitTimed;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP, image and disk-cache libraries, the web page's bridge and the network diagnosis,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetLibrariesTest {
    /**
     * Base URL of the local server, rebuilt before each test from the port that Backend.start
     * reports.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = "http://127.0.0.1:" + Backend.start().getPort();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /**
     * Makes a blank PNG of the given size; tests later read its width or height to tell which
     * image came back.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The envelope call as the chapter-update check makes it; gives the body or "error code". */
    private String envelope(String path) throws Exception {
        // Records only the first callback, either the body object's text or "error " plus the
        // code, and waits for it.
        final List<String> answers = new ArrayList<>();
        HttpJsonChannel<JSONObject> channel = new HttpJsonChannel<JSONObject>() {
            @Override
            public JSONObject parseBody(String body) throws JSONException {
                return new JSONObject(body);
            }
        };
        channel.setListener(new EmptyResultListener<JSONObject>() {
            @Override
            public void onError(int code, String msg) {
                answers.add("error " + code);
            }

            @Override
            public void onResult(GenericHolder<JSONObject> holder) {
                answers.add(holder.value.toString());
            }
        });
        channel.requestGet(base + path);
        awaitTimed(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void envelopeGivesTheBodyOnCodeZeroAndAnErrorOtherwise() throws Exception {
        writeBytes("files/ok.json", "{\"code\":0,\"msg\":\"\",\"body\":{\"books\":2}}".getBytes("UTF-8"));
        writeBytes("files/refused.json", "{\"code\":3,\"msg\":\"no\"}".getBytes("UTF-8"));
        writeBytes("files/plain.txt", "not json".getBytes("UTF-8"));
        // Code 0 hands back the inner body object, not the whole envelope.
        assertEquals("{\"books\":2}", envelope("/files/ok.json"));
        assertEquals("error 3", envelope("/files/refused.json"));
        // A body that is not JSON still ends in onError, with a code other than the 3 used by the
        // refused file.
        assertFalse(envelope("/files/plain.txt").equals("error 3"));
        assertTrue(envelope("/files/plain.txt").startsWith("error "));
    }

    @Test
    public void twoGiftImageLoadsOfOneAddressMakeOneRequestAndSaveTheFile() throws Exception {
        writeBytes("files/gift2.png", png(40, 30));
        // The save path is unique per run, so a file left by an earlier run cannot make the save
        // check pass.
        File saved = new File(Backend.dir.getParentFile(), "gift2-" + System.nanoTime() + ".png");
        GiftInfo gift = new GiftInfo();
        gift.imgUrl = base + "/files/gift2.png";
        gift.imagePath = saved.getAbsolutePath();
        final List<Bitmap> loaded = Collections.synchronizedList(new ArrayList<Bitmap>());
        // Both tasks share the gift's URL and save path, and their two callbacks must come with
        // one server hit between them.
        new GiftImageTask(gift, (info, bitmap) -> loaded.add(bitmap)).run();
        new GiftImageTask(gift, (info, bitmap) -> loaded.add(bitmap)).run();
        awaitTimed(() -> loaded.size() == 2);
        assertEquals(1, Backend.server.hits("/files/gift2.png"));
        assertTrue(FILE.isExist(saved.getAbsolutePath()));
        assertEquals(40, loaded.get(1).getWidth());

        final List<ErrorVolley> errors = new ArrayList<>();
        VolleyLoader.getInstance().get(base + "/files/missing.png", saved.getAbsolutePath() + "2", new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                errors.add(error);
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }
        }, Bitmap.Config.ARGB_8888);
        awaitTimed(() -> !errors.isEmpty());
        // A failed load leaves no file at its save path.
        assertFalse(new File(saved.getAbsolutePath() + "2").exists());
    }

    /** Collects an executor's callback. */
    private static class Answers extends ResponseCallback {
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onResponse(NetExecutor executor, NetResponse response) {
            got.add(response);
        }

        @Override
        public void onFailure(NetExecutor executor, IOException e) {
            got.add(e);
        }
    }

    @Test
    public void getAndPostExecutorsReturnCodeAndBodyAndCancelByTag() throws Exception {
        writeBytes("files/domains.json", "{\"message\":\"success\"}".getBytes("UTF-8"));
        OkHttpClient client = new OkHttpClient();
        GetExecutor get = new GetExecutor(client);
        get.setUrl(base + "/files/domains.json?aid=1");
        get.addQueryParam("abi", "arm64");
        Answers answers = new Answers();
        get.enqueue(answers);
        awaitTimed(() -> !answers.got.isEmpty());
        NetResponse response = (NetResponse) answers.got.get(0);
        assertEquals(200, response.getCode());
        assertEquals("success", new JSONObject(response.getUrl()).getString("message"));
        assertTrue(response.getDurationMillis() >= 0);

        PostExecutor post = new PostExecutor(client);
        post.setUrl(base + "/files/missing.json");
        post.setJsonBody("{}");
        // execute runs synchronously and returns a response carrying the 404 rather than failing.
        NetResponse missing = post.execute();
        assertEquals(404, missing.getCode());
        assertFalse(missing.isSuccessful());

        // The call waits on the dispatcher's busy thread until it is cancelled by its tag.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        thread.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The client's dispatcher runs calls on the single thread that the latch holds, so the
        // call is still queued when cancel runs.
        GetExecutor tagged = new GetExecutor(new OkHttpClient.Builder().dispatcher(new Dispatcher(thread)).build());
        tagged.setRequestTag("tnc");
        tagged.setUrl(base + "/files/domains.json");
        Answers late = new Answers();
        tagged.enqueue(late);
        tagged.cancel();
        busy.countDown();
        awaitTimed(() -> !late.got.isEmpty());
        assertTrue("no response after the cancel", late.got.get(0) instanceof IOException);
        // Only the first GET reached the server; the cancelled call never did.
        assertEquals(1, Backend.server.hits("/files/domains.json"));
    }
    /**
     * Runs the diagnosis twice. With the check page and the book file present it ends ok; with the
     * book file deleted it ends failed and marks the book file row.
     */
    @Test
    public void networkDiagnosisReportsOkAgainstTheStandInAndAFailureWithoutTheFile() throws Exception {
        String file = "group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt";
        writeBytes("diag/network.html", "ok\n".getBytes("UTF-8"));
        writeBytes(file, "ok".getBytes("UTF-8"));
        // A plain FragmentActivity hosts the page, and commitNow attaches it before its button is
        // used.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NetworkDiagnoseFragment page = new NetworkDiagnoseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.startButton.performClick();
        // The start button is disabled during a run, so its return to enabled marks the end of the
        // run.
        awaitTimed(() -> page.startButton.isEnabled());
        assertEquals(activity.getString(R.string.diagnose_finished_ok), page.summary.getText().toString());
        assertTrue(page.portalDnsRow.getText().toString().contains("127.0.0.1"));
        assertTrue(page.networkPageRow.getText().toString().contains(activity.getString(R.string.diagnose_ok)));
        assertTrue(page.bookFileRow.getText().toString().contains(activity.getString(R.string.diagnose_ok)));

        new File(Backend.dir, file).delete();
        page.startButton.performClick();
        awaitTimed(() -> page.startButton.isEnabled());
        assertEquals(activity.getString(R.string.diagnose_finished_fail), page.summary.getText().toString());
        assertTrue(page.bookFileRow.getText().toString().contains(activity.getString(R.string.diagnose_fail)));
    }
    /**
     * The reverse order: a failing run first, then the same page run again once the file is
     * served, so a failure must not carry over into the next run.
     */
    @Test
    public void networkDiagnosisRunAgainAfterAFailureReportsOkOnceTheFileIsBack() throws Exception {
        String file = "group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt";
        writeBytes("diag/network.html", "ok\n".getBytes("UTF-8"));
        new File(Backend.dir, file).delete();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NetworkDiagnoseFragment page = new NetworkDiagnoseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.startButton.performClick();
        awaitTimed(() -> page.startButton.isEnabled());
        assertEquals(activity.getString(R.string.diagnose_finished_fail), page.summary.getText().toString());

        writeBytes(file, "ok".getBytes("UTF-8"));
        page.startButton.performClick();
        awaitTimed(() -> page.startButton.isEnabled());
        assertEquals(activity.getString(R.string.diagnose_finished_ok), page.summary.getText().toString());
        assertTrue(page.bookFileRow.getText().toString().contains(activity.getString(R.string.diagnose_ok)));
    }
    /**
     * A do_command download sent through the bridge is queued while the page is on the app's
     * server. Once the page has moved to another host, the same command is refused with code 1.
     */
    @Test
    public void aPageOnTheAppsHostQueuesADownloadThroughDoCommandAndOtherOriginsAreRefused() throws Exception {
        writeBytes("files/bridge.txt", "a book".getBytes("UTF-8"));
        Bundle args = new Bundle();
        args.putString("url", base + "/files/page.html");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebFragment page = WebFragment.newInstance(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ShadowWebView web = shadowOf(page.mWebView);
        // The bridge object registered under this name on the page's WebView.
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("IESJSBridge");
        String command = "{'Action':'download','Data':{'bookId':77,'bookName':'Bridge','fileName':'bridge77.txt','downloadUrl':'"
                + base + "/files/bridge.txt'}}";

        // Single quotes are swapped for double quotes to form JSON, and the callback id cb1 lets
        // the reply script be matched to this call.
        bridge.call(("{'func':'do_command','__callback_id':'cb1','params':" + command + "}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        // The task is keyed by the book folder plus the command's fileName.
        assertTrue(DownloadManager.getInstance().hasTask(PATH.getBookDir() + "bridge77.txt"));
        assertTrue(web.getLastEvaluatedJavascript().contains("(\"cb1\",{\"code\":0"));

        // After a page on another host is loaded, the command with 77 changed to 78 would make a
        // new task, and it must be refused.
        page.mWebView.loadUrl("http://elsewhere.example/page.html");
        bridge.call(("{'func':'do_command','__callback_id':'cb2','params':" + command.replace("77", "78") + "}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadManager.getInstance().hasTask(PATH.getBookDir() + "bridge78.txt"));
        assertTrue(web.getLastEvaluatedJavascript().contains("(\"cb2\",{\"code\":1"));
    }
    /**
     * The first request fetches and stores the body. With the server stopped, a request with true
     * is answered from disk and one with false fails.
     */
    @Test
    public void aCachedRequestAnswersFromDiskWithTheServerStoppedAndOneKeyIsFetchedOnce() throws Exception {
        writeBytes("files/cached.json", "{\"code\":0,\"body\":\"kept\"}".getBytes("UTF-8"));
        String url = base + "/files/cached.json";
        final List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object data, Object... args) {
                answers.add(eventType == HttpChannel.EVENT_STRING ? data : "error " + data);
            }
        };
        PluginRely.getUrlString(true, url, listener, null);
        // Two calls for one URL made before any answer still reach the server only once.
        PluginRely.getUrlString(true, url, listener, null);
        awaitTimed(() -> !answers.isEmpty());
        assertEquals("{\"code\":0,\"body\":\"kept\"}", answers.get(0));
        assertEquals(1, Backend.server.hits("/files/cached.json"));

        int port = Backend.server.getPort();
        Backend.server.stop();
        try {
            answers.clear();
            PluginRely.getUrlString(true, url, listener, null);
            awaitTimed(() -> !answers.isEmpty());
            assertEquals("{\"code\":0,\"body\":\"kept\"}", answers.get(0));
            answers.clear();
            // The same call with false instead of true ends in an error while the server is down.
            PluginRely.getUrlString(false, url, listener, null);
            awaitTimed(() -> !answers.isEmpty());
            assertTrue(String.valueOf(answers.get(0)).startsWith("error"));
        } finally {
            // Restarts on the same port so that base stays valid for later tests.
            Backend.server.start(port);
        }
    }
    /**
     * The price-remind list loads the cover once. The image loader then answers immediately from
     * memory and, with memory cleared, from disk, without another hit. A missing image gives an
     * ErrorVolley.
     */
    @Test
    public void aPriceRemindCoverLoadsThenComesFromMemoryThenFromDiskAndA404GivesAnError() throws Exception {
        writeBytes("files/cover.png", png(30, 40));
        // The list in price_remind.json is keyed by the name logged in here.
        Account.getInstance().onLogin("alice", "s1");
        write("price_remind.json", "{'alice':[{'bookId':601,'bookName':'Cheap Days','price':0,'remindPrice':5,'owned':false,'pic':'"
                + base + "/files/cover.png'}]}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final PriceRemindFragment fragment = new PriceRemindFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits for one row with its cover drawn.
        awaitTimed(() -> fragment.listView.getChildCount() == 1
                && ((PriceRemindItem) fragment.listView.getChildAt(0)).coverView.getDrawable() != null);
        assertEquals(1, Backend.server.hits("/files/cover.png"));

        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        ZyImageLoaderListener listener = new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String uri, boolean isImmediate) {
                // Immediate answers are recorded with the bitmap height, 40 for this cover, so two
                // "cached 40" entries mean no fetched answer.
                got.add(isImmediate ? "cached " + bitmap.getHeight() : "fetched");
            }

            @Override
            public void onError(Exception exception, String uri, Drawable drawable) {
                got.add(exception);
            }
        };
        ZyImageLoader.getInstance().get(base + "/files/cover.png", listener, 0, 0);
        awaitTimed(() -> got.size() == 1);
        // Dropping the memory cache forces the next answer to come from disk.
        ImageFactory.getInstance().memoryCache = null;
        ZyImageLoader.getInstance().get(base + "/files/cover.png", listener, 0, 0);
        awaitTimed(() -> got.size() == 2);
        assertEquals(Arrays.asList("cached 40", "cached 40"), got);
        assertEquals(1, Backend.server.hits("/files/cover.png"));

        ZyImageLoader.getInstance().get(base + "/files/nocover.png", listener, 0, 0);
        awaitTimed(() -> got.size() == 3);
        assertTrue(got.get(2) instanceof ErrorVolley);
    }
    /** A JSON request on the app's queue; gives the parsed body or the error's code. */
    private Object queued(Downloader queue, String url, boolean cancel) throws Exception {
        // Builds a JSON request on the given queue and returns its first callback, either the body
        // text or the error code. With cancel, the request is cancelled right after build, and
        // after 300 ms and a main looper idle, "nothing" means no callback came.
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        JsonObjectRequest request = new JsonObjectRequest(0, url, (JSONObject) null, new DownloadResponse.Listener<JSONObject>() {
            @Override
            public void onResponse(DownloadResponse<JSONObject> response) {
                got.add(response.data.toString());
            }

            @Override
            public void onError(DownloadResponse<JSONObject> response) {
                got.add(response.error.errorCode);
            }
        });
        request.setRetryPolicy(new RetryPolicyConfig(500, 1, 1f));
        request.build(queue);
        if (cancel) {
            request.cancel();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            return got.isEmpty() ? "nothing" : got.get(0);
        }
        awaitTimed(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void theQueueParsesJsonAndReportsBadBodiesMissingFilesRefusedConnectionsAndNothingWhenCancelled() throws Exception {
        writeBytes("files/ok.json", "{\"message\":\"success\"}".getBytes("UTF-8"));
        writeBytes("files/plain.txt", "not json".getBytes("UTF-8"));
        Downloader queue = new Downloader();
        assertEquals("{\"message\":\"success\"}", queued(queue, base + "/files/ok.json", false));
        assertEquals(605, queued(queue, base + "/files/plain.txt", false));
        assertEquals(404, queued(queue, base + "/files/none.json", false));
        // Opening a server socket on port 0 gets a free port, and closing it leaves that port with
        // nothing listening.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int closedPort = free.getLocalPort();
        free.close();
        // A refused connection reports 601, a non-JSON body reports 605 and a missing file reports
        // the HTTP 404.
        assertEquals(601, queued(queue, "http://127.0.0.1:" + closedPort + "/x", false));
        assertEquals("nothing", queued(queue, base + "/files/ok.json", true));
    }

    /** A FileLoader cache with no local copy; records what it is told. */
    private static class Told implements FileLoader.FileCache {
        /**
         * Because both lookups return null, every load goes to the network; callbacks are appended
         * in the order they arrive.
         */
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        public File getCacheFile(String url) {
            return null;
        }

        public File getFile(String url) {
            return null;
        }

        public void putFile(String url, File file) {
        }

        public void onDownloadProgress(long curr, long total) {
            got.add(curr + "/" + total);
        }

        public void onErrorResponse(DownloadResponse<File> response) {
            got.add(response.error);
        }

        public void onResponse(DownloadResponse<File> response) {
            got.add(response.data);
        }
    }

    /**
     * Two caches loading one URL share a single download and receive the same progress and file,
     * while a missing URL reports an error.
     */
    @Test
    public void twoFileLoadsOfOneUrlMakeOneRequestAndAMissingFileGivesTheError() throws Exception {
        writeBytes("files/book.txt", "a file".getBytes("UTF-8"));
        FileLoader loader = new FileLoader(RuntimeEnvironment.getApplication(), new Downloader());
        Told first = new Told();
        Told second = new Told();
        loader.load(base + "/files/book.txt", first);
        loader.load(base + "/files/book.txt", second);
        awaitTimed(() -> first.got.size() == 2 && second.got.size() == 2);
        assertEquals(1, Backend.server.hits("/files/book.txt"));
        // The six-byte file comes as one progress call of 6/6, followed by the file.
        assertEquals("6/6", second.got.get(0));
        assertEquals("a file", new String(Files.readAllBytes(((File) second.got.get(1)).toPath()), "UTF-8"));
        // Both caches got the identical progress string and file.
        assertEquals(first.got, second.got);

        Told missing = new Told();
        loader.load(base + "/files/nobook.txt", missing);
        awaitTimed(() -> !missing.got.isEmpty());
        // The error comes as the network library's VAdError type.
        assertTrue(missing.got.get(0) instanceof com.bytedance.sdk.component.adnet.err.VAdError);
    }
}
