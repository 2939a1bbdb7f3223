/*
 * Builds the download service pieces that DownloadComponentManager requests through its
 * ServiceCreator contract. Each call creates a new object, so repeated calls return separate
 * instances. createService attaches the given callback to a new SqlDownloadCacheAidlWrapper and
 * returns that wrapper as the service handle.
 */
package app.download2;

import app.download.impl.DownloadManagerImpl;
import app.download.impl.ServiceProxyImpl;
import download.http.SqlDownloadCacheAidlWrapper;

/**
 * 创建下载服务相关组件
 */
public class DownloadComponentFactory implements DownloadComponentManager.ServiceCreator {
    @Override
    public ServiceHandle createService(DownloadComponentManager.ServiceCreator.ServiceCallback callback) {
        SqlDownloadCacheAidlWrapper handler = new SqlDownloadCacheAidlWrapper();
        handler.setCallback(callback);
        return handler;
    }

    @Override
    public DownloadServiceProxy getServiceProxy() {
        return new ServiceProxyImpl();
    }

    @Override
    public DownloadManager2 getDownloadManager() {
        return new DownloadManagerImpl();
    }
}
