package manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.preload.VideoPreloader;
import okhttp3.OkHttpClient;
import video.VideoItem;

/**
 * Preloads videos: one VideoPreloader per video address while it loads (a second preload of the
 * same video only adds its listener), dropped once it ends.
 */
public class PreloadManager {
    /** The client whose settings each preload starts from; null for OkHttp's defaults. */
    public static OkHttpClient httpClient;
    public static final Map<String, VideoPreloader> preloaders = new HashMap<>();

    public static void preload(Context context, VideoItem item, VideoPreloader.PreloadListener listener) {
        VideoPreloader preloader;
        synchronized (preloaders) {
            preloader = preloaders.get(item.getUrl());
            if (preloader == null) {
                preloader = new VideoPreloader(context, item);
                preloaders.put(item.getUrl(), preloader);
            }
        }
        preloader.preload(listener);
    }

    public static void removeItem(VideoItem item) {
        synchronized (preloaders) {
            preloaders.remove(item.getUrl());
        }
    }
}
