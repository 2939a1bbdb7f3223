/*
 * Image GET request that decodes the response body into a Bitmap, using a resizing decoder built
 * from the requested size, scale type and config. Parsing in a(IdeaCallbacks) holds a static lock,
 * so only one decode runs at a time across all instances. An OutOfMemoryError becomes an error
 * response instead of propagating. cancel() clears the listener under callbackLock, so results
 * that arrive later are dropped.
 */
package app.file;

import toolbox.BitmapResizer;
import toolbox.HttpHeaderParser;

import android.graphics.Bitmap;
import android.support.annotation.GuardedBy;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bytedance.sdk.component.adnet.core.Request;
import com.bytedance.sdk.component.adnet.err.e;

import app.net.DownloadResponse;
import app.net.DownloadResponse.Listener;
import app.net.ErrorLogger;
import net.IdeaCallbacks;
import net.RetryPolicyConfig;

public class ImageRequest extends Request<Bitmap> {

    public final ImageLoader.BitmapDecoder decoder;
    public final static Object decodeLock = new Object();
    public final Object callbackLock = new Object();
    @GuardedBy("mLock")
    @Nullable
    public Listener<Bitmap> listener;

    public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight,
                               ImageView.ScaleType scaleType, Bitmap.Config decodeConfig) {
        super(0, url, listener);
        setRetryPolicy(new RetryPolicyConfig(1000, 2, 2f));
        this.listener = listener;
        // Subclasses that override decodeBitmap bypass this resizer.
        this.decoder = new BitmapResizer(maxWidth, maxHeight, scaleType, decodeConfig);
        setShouldCache(false);

    }



    private DownloadResponse<Bitmap> parseBitmapResponse(IdeaCallbacks response) {
        Bitmap bitmap = decodeBitmap(response.data);
        if (bitmap == null) {
            // A null decode result becomes an error response rather than a success holding null.
            return DownloadResponse.error(new e(response));
        } else {
            return DownloadResponse.success(bitmap,
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * 解码为Bitmap
     */
    public Bitmap decodeBitmap(byte[] data) {
        return decoder.decode(data);
    }

    @Override
    public DownloadResponse<Bitmap> a(IdeaCallbacks response) {
        // Serialize all decode on a global lock.
        synchronized (decodeLock) {
            try {
                return parseBitmapResponse(response);
            } catch (OutOfMemoryError e) {
                // The byte count and URL are logged before the error response is returned, so the
                // failure does not leave this method as an Error.
                ErrorLogger.logWarning("Caught OOM for %d byte image, url=%s",
                        response.data.length, getUrl());
                return DownloadResponse.error(new e(e,612));
            }
        }
    }


    @Override
    public void cancel() {
        super.cancel();
        synchronized (callbackLock) {
            listener = null;
        }
    }

    @Override
    public Request.b getPriority(){
        return Request.b.LOW;
    }

    @Override
    public void a(DownloadResponse<Bitmap> response) {
        Listener<Bitmap> listener;
        // Same copy-then-call pattern as cancel uses, so a cancelled request never calls back
        // afterwards.
        synchronized (callbackLock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
