package app.download.request;

import app.download2.DownloadComponentManager;
import download.http.IdeaResponse;

/**
 * TEMP until the binder side lands.
 */
public class DownloadRequest extends IdeaResponse {
    public void setCallback(DownloadComponentManager.ServiceCreator.ServiceCallback callback) {
    }
}
