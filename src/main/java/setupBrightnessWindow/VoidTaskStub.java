package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface VoidTaskStub extends IInterface {
    void execute() throws RemoteException;

    abstract class Stub extends Binder implements VoidTaskStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static VoidTaskStub asInterface(IBinder binder) {
            return (VoidTaskStub) binder;
        }
    }
}
