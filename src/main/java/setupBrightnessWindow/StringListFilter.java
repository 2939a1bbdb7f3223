package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface StringListFilter extends IInterface {
    void apply(List<String> urlList) throws RemoteException;
    boolean isAvailable() throws RemoteException;

    abstract class Stub extends Binder implements StringListFilter {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static StringListFilter asInterface(IBinder binder) {
            return (StringListFilter) binder;
        }
    }
}
