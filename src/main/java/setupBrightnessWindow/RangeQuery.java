package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface RangeQuery extends IInterface {
    long getByteOffset(int length, int bufferSize) throws RemoteException;

    abstract class Stub extends Binder implements RangeQuery {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static RangeQuery asInterface(IBinder binder) {
            return (RangeQuery) binder;
        }
    }
}
