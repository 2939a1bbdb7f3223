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
public interface FailureHandlerStub extends IInterface {
    void handleFailure(DownloadInfo chunk, BaseException error, int code) throws RemoteException;

    abstract class Stub extends Binder implements FailureHandlerStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static FailureHandlerStub asInterface(IBinder binder) {
            return (FailureHandlerStub) binder;
        }
    }
}
