/*
 * Loads one image from three sources in turn: the memory cache by the generated key, the disk
 * cache by url, then a blocking network fetch. Fetched bytes are stored on disk, and the decoded
 * bitmap in memory, only when both the matching option and the request's cache flag are on. Every
 * outcome goes to the request's listener. The response is marked as cached unless its bytes came
 * from the network.
 */
package step;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.net.HttpChannel;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.image.ImageFactory;
import app.image.ImageRequest;
import floatMessage.DecodeOptions;
import http.HttpEvent;
import http.HttpEventListener;
import image.loader.ImageResponse;

/**
 * The load itself: the decoded bitmap from the memory cache, else the bytes from the disk cache,
 * else from the network (HttpChannel, then kept on disk); decoded to the request's size and kept in
 * memory. A failed fetch gives error 1001 with the server's message, bytes that don't decode 1002.
 */
public class DefaultImageTask extends LoadStep {
    /**
     * Set at the start of execute, so getUrl reports the address of the last load run.
     */
    public String url;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void execute(ImageRequest request) {
        ImageFactory factory = ImageFactory.getInstance();
        // A request without a url is loaded by its key instead.
        url = request.getUrl() != null ? request.getUrl() : request.getKey();
        String key = factory.getRequestFactory().generateKey(request);
        // On a memory hit the load answers at once, with no headers and marked as cached.
        Bitmap bitmap = request.getOptions().memoryCache ? factory.getMemoryCache().get(key) : null;
        if (bitmap != null) {
            request.getListener().onSuccess(new ImageResponse<Bitmap>().updateWithHeaders(request, bitmap, null, true));
            return;
        }
        byte[] data = request.getOptions().diskCache ? factory.getDownloader().get(url) : null;
        boolean fromCache = data != null;
        Fetch fetch = null;
        // Only a disk miss, or a disabled disk cache, reaches the network. In that case fetch
        // stays non-null, so its headers go into the response.
        if (data == null) {
            fetch = new Fetch(url);
            if (fetch.data == null) {
                ImageRequest.reportError(request, 1001, fetch.error, null);
                return;
            }
            data = fetch.data;
            if (request.getOptions().diskCache && request.isCacheEnabled()) {
                factory.getDownloader().tryPut(url, data);
            }
        }
        // Bytes from disk and from the network are decoded the same way; bytes that fail to decode
        // end the load with error 1002.
        bitmap = decode(data, factory.buildOptions(request));
        if (bitmap == null) {
            ImageRequest.reportError(request, 1002, "can't decode " + url, null);
            return;
        }
        if (request.getOptions().memoryCache && request.isCacheEnabled()) {
            factory.getMemoryCache().tryPut(key, bitmap);
        }
        request.getListener().onSuccess(new ImageResponse<Bitmap>().updateWithHeaders(request, bitmap,
                fetch == null ? null : fetch.headers, fromCache));
    }

    /** Decodes no larger than the options' size (0: the image's own). */
    public static Bitmap decode(byte[] data, DecodeOptions options) {
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = options.config;
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels.
        decode.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        decode.inJustDecodeBounds = false;
        decode.inSampleSize = 1;
        // Doubles the sample size while the next halving still covers the target. For 1600x1200
        // with a 300x200 target: 800x600 and 400x300 fit, 200x150 does not, so the sample size is
        // 4 and the bitmap is 400x300. A zero width or height skips sampling.
        while (options.width > 0 && options.height > 0
                && decode.outWidth / (decode.inSampleSize * 2) >= options.width
                && decode.outHeight / (decode.inSampleSize * 2) >= options.height) {
            decode.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
    }

    /** The network fetch over HttpChannel, waited for on the loader's thread. */
    public static class Fetch implements HttpEventListener {
        public final CountDownLatch done = new CountDownLatch(1);
        public byte[] data;
        public Map<String, String> headers;
        /**
         * Only the error event or an interrupt replaces this, so it stays "timeout" when neither
         * bytes nor an error arrive in time.
         */
        public String error = "timeout";

        public Fetch(String url) {
            HttpChannel channel = new HttpChannel();
            channel.setHttpEventListener(this);
            channel.getBytes(url);
            try {
                // Waits up to twice HttpChannel.TIMEOUT. On timeout the channel is cancelled and
                // data stays null, which execute reports as error 1001.
                if (!done.await(HttpChannel.TIMEOUT * 2L, TimeUnit.MILLISECONDS)) {
                    channel.cancel();
                }
            } catch (InterruptedException e) {
                channel.cancel();
                error = "interrupted";
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onHttpEvent(HttpEvent event, int type, Object param) {
            // Headers are only stored and do not end the wait; bytes or an error do.
            if (type == HttpChannel.EVENT_HEADERS) {
                headers = (Map<String, String>) param;
            } else if (type == HttpChannel.EVENT_BYTES) {
                data = (byte[]) param;
                done.countDown();
            } else if (type == HttpChannel.EVENT_ERROR) {
                error = String.valueOf(param);
                done.countDown();
            }
        }
    }
}
