package setupBrightnessWindow;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface DownloadFileInfo extends IInterface {
    Uri resolveUri(String name, String ext) throws RemoteException;

    abstract class Stub extends Binder implements DownloadFileInfo {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static DownloadFileInfo asInterface(IBinder binder) {
            return (DownloadFileInfo) binder;
        }
    }
}
