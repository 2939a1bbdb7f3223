package transfer;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Uploads a file: POSTs its bytes to the address with the user's parameters and the resource id
 * ("rid"), and tells the callback 5 when the server took it, 0 when not.
 */
public class DownloadTask {
    public String filePath;
    public String url;
    public String resourceId;
    public BackupCallback callback;

    /** notify: whether the upload shows itself; here nothing shows. */
    public void init(String filePath, String url, String rId, boolean notify) {
        this.filePath = filePath;
        this.url = url;
        this.resourceId = rId;
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    public void startTask() {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            report(0, String.valueOf(e.getMessage()));
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.addHeader("Content-Type", "application/octet-stream");
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object msg) {
                if (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_ERROR) {
                    report(eventType, msg);
                }
            }
        });
        channel.postData(URL.appendURLParam(URL.replaceUrlParam(url, "rid", resourceId)), data);
    }

    private void report(int flag, Object msg) {
        if (callback != null) {
            callback.onEvent(flag, msg);
        }
    }
}
