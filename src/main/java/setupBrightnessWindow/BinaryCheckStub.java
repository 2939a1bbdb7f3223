package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface BinaryCheckStub extends IInterface {
    boolean verify(long start, long end, VoidTaskStub cancelListener) throws RemoteException;

    abstract class Stub extends Binder implements BinaryCheckStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static BinaryCheckStub asInterface(IBinder binder) {
            return (BinaryCheckStub) binder;
        }
    }
}
