/*
 * Abstract callback that an executor reports to with a finished NetResponse or an IOException.
 * Overriding download progress is optional, because its default does nothing.
 */
package app.net.callback;

import java.io.IOException;

import app.net.client.NetResponse;

import net.lorvania.NetExecutor;

public abstract class ResponseCallback{
    public abstract void onResponse(NetExecutor executor, NetResponse response);
    public void onDownloadProgress(NetExecutor executor, long downloaded, long total){};

    public abstract void onFailure(NetExecutor executor, IOException e);
}
