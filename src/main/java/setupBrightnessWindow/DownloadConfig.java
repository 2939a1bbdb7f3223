package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface DownloadConfig extends IInterface {
    void onProgress(int percent, int position) throws RemoteException;

    abstract class Stub extends Binder implements DownloadConfig {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static DownloadConfig asInterface(IBinder binder) {
            return (DownloadConfig) binder;
        }
    }
}
