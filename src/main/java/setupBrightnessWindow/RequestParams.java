/*
 * A binder form of a download's status callbacks, plus getKey returning an int. Every method
 * declares RemoteException. The Stub answers asBinder with itself, and asInterface only accepts a
 * binder that is a RequestParams object in this process.
 */
package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface RequestParams extends IInterface {
    int getKey() throws RemoteException;
    void onPrepare(DownloadInfo info) throws RemoteException;
    void onStart(DownloadInfo info) throws RemoteException;
    void onProgress(DownloadInfo info) throws RemoteException;
    void onSuccess(DownloadInfo info) throws RemoteException;
    void onFailure(DownloadInfo info, BaseException error) throws RemoteException;
    void onRetry(DownloadInfo info, BaseException error) throws RemoteException;
    void onPause(DownloadInfo info) throws RemoteException;
    void onCancel(DownloadInfo info) throws RemoteException;
    void onError(DownloadInfo info, BaseException error) throws RemoteException;
    void onFirstStart(DownloadInfo info) throws RemoteException;
    void onWait(DownloadInfo info) throws RemoteException;
    void onComplete(DownloadInfo info) throws RemoteException;

    abstract class Stub extends Binder implements RequestParams {
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * This is a plain cast with no proxy or transaction, so calls run directly on the caller's
         * thread. A null binder gives null, and any other binder type throws ClassCastException.
         */
        public static RequestParams asInterface(IBinder binder) {
            return (RequestParams) binder;
        }
    }
}
