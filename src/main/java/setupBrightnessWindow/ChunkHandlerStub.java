package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface ChunkHandlerStub extends IInterface {
    boolean canHandle(DownloadInfo chunk) throws RemoteException;
    void handle(DownloadInfo chunk) throws RemoteException;

    abstract class Stub extends Binder implements ChunkHandlerStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ChunkHandlerStub asInterface(IBinder binder) {
            return (ChunkHandlerStub) binder;
        }
    }
}
