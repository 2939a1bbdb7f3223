package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface JsonSinkHolder extends IInterface {
    void setJson(String json) throws RemoteException;
    int[] getIntArray() throws RemoteException;
    String getJson() throws RemoteException;

    abstract class Stub extends Binder implements JsonSinkHolder {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static JsonSinkHolder asInterface(IBinder binder) {
            return (JsonSinkHolder) binder;
        }
    }
}
