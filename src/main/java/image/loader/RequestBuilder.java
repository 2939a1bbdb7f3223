/*
 * Fluent request setup: the setters return the builder, while into and withListener end the chain
 * and return an ImageTask.
 */
package image.loader;

import android.widget.ImageView;

public interface RequestBuilder {

    //资源
    RequestBuilder load(String url);

    RequestBuilder placeholder(int resourceId);

    RequestBuilder error(int resourceId);

    ImageTask into(ImageView imageView);

    //网络
    RequestBuilder withDownloader(Downloader downloader);

    //回调
    ImageTask withListener(RequestListener listener);
}
