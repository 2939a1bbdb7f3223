package app.download.handler;

import android.util.Log;

import app.ad.dialog.ProgressListener;
import app.download.listener.EngineHandler;

/**
 * The chain's event poster: the progress the ad dialogs report, logged; also the downloader's
 * engine handler.
 */
public class DanmuRequest {
    private static final EventPoster POSTER = new EventPoster();

    public static EventPoster getEventPoster() {
        return POSTER;
    }

    public static class EventPoster implements ProgressListener, EngineHandler {
        public volatile int progress;

        @Override
        public void onProgress(int progress) {
            this.progress = progress;
            Log.d("EventPoster", "progress " + progress);
        }
    }
}
