package setupBrightnessWindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface TaskState extends IInterface {
    void handleError(int errorCode, DownloadInfo mInfo, String mErrorMessage, String mIgnoreErrorMessage) throws RemoteException;
    boolean isHandled(boolean notify) throws RemoteException;
    String getErrorMessage() throws RemoteException;

    abstract class Stub extends Binder implements TaskState {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static TaskState asInterface(IBinder binder) {
            return (TaskState) binder;
        }
    }
}
