/*
 * Static entry point: load starts a request builder keyed by the URL, and init passes the given
 * config, or a default built from the context, to ImageFactory.
 */
package image.loader;

import android.content.Context;

import app.image.ImageFactory;
import app.image.ImageRequest;
import app.image.LogBridge;

public class ImageLoader {

    public static volatile boolean initialized;

    public static RequestBuilder load(String url) {
        return new ImageRequest.ImageRequestBuilder().setKey(url);
    }

    //可以选择的重新初始化
    public static void init(Context appContext, ImageLoaderConfig config) {
        //启动的时候，设置配置
        if (initialized) {
            // A repeat call only logs and still initializes again below.
            LogBridge.info("ImageLoader", "already init!");
        }
        initialized = true;
        //初始化
        ImageFactory.initialize(appContext, config == null ? ImageLoaderConfig.createDefault(appContext) : config);
    }

}
