package download.http;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;
import java.util.Map;

/**
 * Binder callback of the record store service: it hands over every stored record and its chunks.
 */
public interface PendingListener extends IInterface {
    void onLoaded(Map<Integer, DownloadInfo> infos, Map<Integer, List<b>> chunks) throws RemoteException;

    abstract class LoadCallback extends Binder implements PendingListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
