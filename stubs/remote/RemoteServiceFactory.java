package remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor push app's remote interface: process(Bundle) hands the bundle to the
 * bound service as one binder transaction.
 */
public class RemoteServiceFactory {
    public static final String DESCRIPTOR = "remote.RemoteService";
    public static final int TRANSACTION_PROCESS = IBinder.FIRST_CALL_TRANSACTION;

    public interface RemoteService {
        void process(Bundle bundle) throws RemoteException;
    }

    public static RemoteService asInterface(final IBinder binder) {
        return new RemoteService() {
            @Override
            public void process(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(bundle);
                    binder.transact(TRANSACTION_PROCESS, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        };
    }
}
