package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface StringListFilterHolder extends IInterface {
    boolean provide(StringListFilter callback) throws RemoteException;

    abstract class Stub extends Binder implements StringListFilterHolder {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static StringListFilterHolder asInterface(IBinder binder) {
            return (StringListFilterHolder) binder;
        }
    }
}
