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
public interface ChunkFilter extends IInterface {
    boolean accept(DownloadInfo info) throws RemoteException;
    boolean filter(DownloadInfo info) throws RemoteException;
    boolean check(DownloadInfo info) throws RemoteException;

    abstract class Stub extends Binder implements ChunkFilter {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ChunkFilter asInterface(IBinder binder) {
            return (ChunkFilter) binder;
        }
    }
}
