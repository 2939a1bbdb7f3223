/*
 * Contract for a controllable download: headers and extras, an optional byte range, start, pause,
 * cancel and stop controls, and a done flag.
 */
package download.task;

import java.util.HashMap;

public interface DownloadTask {
    public Object getExtra(String key);
    public void setHeaders(HashMap<String, String> headers);
    public void setExtras(HashMap<String, Object> extras);

    public boolean isDone();

    public void setRange(int start, int end);

    public void start();
    public void pause();
    public void cancel();
    public void stopRequest();
}
