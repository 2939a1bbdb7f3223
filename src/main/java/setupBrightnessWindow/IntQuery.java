package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface IntQuery extends IInterface {
    int computeBufferSize(long byteLength) throws RemoteException;

    abstract class Stub extends Binder implements IntQuery {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IntQuery asInterface(IBinder binder) {
            return (IntQuery) binder;
        }
    }
}
