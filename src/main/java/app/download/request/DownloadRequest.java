package app.download.request;

import app.download2.DownloadComponentManager;
import download.http.IdeaResponse;

/**
 * The record store of the independent process: the downloader's database, opened there directly.
 * The callback hears when the store goes away.
 */
public class DownloadRequest extends IdeaResponse {
    public DownloadComponentManager.ServiceCreator.ServiceCallback callback;

    public void setCallback(DownloadComponentManager.ServiceCreator.ServiceCallback callback) {
        this.callback = callback;
    }
}
