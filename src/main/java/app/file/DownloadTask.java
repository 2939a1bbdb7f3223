package app.file;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.component.adnet.core.Request;
import com.bytedance.sdk.component.adnet.err.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.net.DownloadResponse;
import net.IdeaCallbacks;

/**
 * Downloads a URL's body into filePath on the app's queue: the body goes to a temp file beside it,
 * with progress reported, and is then renamed to filePath. Gives the file, or the error.
 */
public class DownloadTask extends Request<File> {

    public interface DownloadListener {
        void onDownloadProgress(long curr, long total);

        void onErrorResponse(DownloadResponse<File> response);

        void onResponse(DownloadResponse<File> response);
    }

    public final String filePath;
    public final DownloadListener listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTask(String filePath, String url, DownloadListener listener) {
        super(0, url, null);
        this.filePath = filePath;
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    public DownloadResponse<File> a(IdeaCallbacks response) {
        File file = new File(filePath);
        File temp = new File(filePath + ".tmp");
        final long total = response.data.length;
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(temp);
            try {
                for (int offset = 0; offset < total; ) {
                    int count = (int) Math.min(8192, total - offset);
                    out.write(response.data, offset, count);
                    offset += count;
                    final long curr = offset;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCanceled()) {
                                listener.onDownloadProgress(curr, total);
                            }
                        }
                    });
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file))) {
                throw new IOException("cannot rename " + temp + " to " + file);
            }
            return DownloadResponse.success(file, null);
        } catch (IOException ioe) {
            temp.delete();
            return DownloadResponse.error(new e(ioe, 603));
        }
    }

    @Override
    public void a(DownloadResponse<File> response) {
        listener.onResponse(response);
    }

    @Override
    public void b(DownloadResponse<File> response) {
        listener.onErrorResponse(response);
    }
}
