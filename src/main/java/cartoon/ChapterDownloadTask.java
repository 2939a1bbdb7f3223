package cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Downloads a comic's chapter list and keeps it beside the comic, so that a later open without a
 * network still has it. The listener hears: 1 started, 3 the kept list (when asked for, before the
 * download, and not when the comic has new chapters), 4 the downloaded list, 2 a failed download
 * with the kept list (or null).
 */
public class ChapterDownloadTask {
    public final ChapterTaskParams params;
    public PaintDownloadListener listener;
    public HttpChannel channel;

    public ChapterDownloadTask(ChapterTaskParams params) {
        this.params = params;
    }

    public void setListener(PaintDownloadListener listener) {
        this.listener = listener;
    }

    public static String getListPath(String bookId) {
        return PATH.getCartoonDir(bookId) + "chapters.json";
    }

    private ParserPaints readKept() {
        if (!params.useCache) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(new File(getListPath(params.bookId)).toPath()), StandardCharsets.UTF_8);
            return ParserPaints.parse(params.bookId, new JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    private void report(int status, ParserPaints paints) {
        if (listener != null) {
            listener.onDownloadResult(status, paints, params.bookId);
        }
    }

    public void start() {
        report(PaintDownloadListener.STATUS_START, null);
        if (params.reportCached && !params.hasUpdate) {
            ParserPaints kept = readKept();
            if (kept != null) {
                report(PaintDownloadListener.STATUS_CACHED, kept);
            }
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                if (what == 0) {
                    report(PaintDownloadListener.STATUS_FAILED, readKept());
                } else if (what == 5) {
                    onAnswer(String.valueOf(data));
                }
            }
        });
        channel.requestGet(URL.appendURLParam(URL.URL_CARTOON_CHAP_LIST + params.bookId));
    }

    private void onAnswer(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject body = json.optJSONObject("body");
            ParserPaints paints = json.optInt("code", -1) == 0 ? ParserPaints.parse(params.bookId, body) : null;
            if (paints != null) {
                Files.write(new File(getListPath(params.bookId)).toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
                report(PaintDownloadListener.STATUS_SUCCESS, paints);
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        report(PaintDownloadListener.STATUS_FAILED, readKept());
    }

    /** What to download: whether the kept list is read (and reported first), and whether the comic has new chapters. */
    public static class ChapterTaskParams {
        public boolean useCache;
        public boolean reportCached;
        public boolean hasUpdate;
        public String bookId;

        public ChapterTaskParams(boolean useCache, boolean reportCached, boolean hasUpdate, String bookId) {
            this.useCache = useCache;
            this.reportCached = reportCached;
            this.hasUpdate = hasUpdate;
            this.bookId = bookId;
        }

        public ChapterTaskParams(boolean useCache, boolean reportCached, String bookId) {
            this(useCache, reportCached, false, bookId);
        }
    }
}
