package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface BooleanCheckStub extends IInterface {
    boolean isEnabled() throws RemoteException;

    abstract class Stub extends Binder implements BooleanCheckStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static BooleanCheckStub asInterface(IBinder binder) {
            return (BooleanCheckStub) binder;
        }
    }
}
