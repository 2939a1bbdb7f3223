/*
 * Declares the getters a download task exposes through a binder: its DownloadInfo, a chunk
 * counter, several handlers and providers, and listener lookups by group and position. Stub is an
 * abstract base class that is both the interface and its own Binder, so a subclass only supplies
 * the getters.
 */
package app.download.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import setupBrightnessWindow.BinaryCheckStub;
import setupBrightnessWindow.BooleanCheckStub;
import setupBrightnessWindow.ChunkFilter;
import setupBrightnessWindow.ChunkHandlerStub;
import setupBrightnessWindow.DownloadFileInfo;
import setupBrightnessWindow.FailureHandlerStub;
import setupBrightnessWindow.IntQuery;
import setupBrightnessWindow.JsonSinkHolder;
import setupBrightnessWindow.RangeQuery;
import setupBrightnessWindow.RequestParams;
import setupBrightnessWindow.StringListFilterHolder;
import setupBrightnessWindow.TaskState;

/**
 * A binder interface of the downloader; its Stub is the binder that answers it (calls within
 * this app reach the Stub object itself).
 */
public interface AidlListener extends IInterface {
    /**
     * Each getter declares RemoteException, as IInterface methods must for a call that could cross
     * a binder.
     */
    DownloadInfo getDownloadInfo() throws RemoteException;
    IntQuery getChunkCounter() throws RemoteException;
    TaskState getErrorHandler() throws RemoteException;
    ChunkFilter getNetworkFactory() throws RemoteException;
    BooleanCheckStub getNotifier() throws RemoteException;
    FailureHandlerStub getRetryPolicy() throws RemoteException;
    StringListFilterHolder getHeaderProvider() throws RemoteException;
    RangeQuery getEventListener() throws RemoteException;
    BinaryCheckStub getSpeedLimiter() throws RemoteException;
    JsonSinkHolder getThreadPoolProvider() throws RemoteException;
    DownloadFileInfo getFileNamer() throws RemoteException;
    /**
     * The listener lookups take a group index, and getListenerAt also takes a position within that
     * group.
     */
    int getListenerTotal() throws RemoteException;
    int getListenerCount(int indexGroup) throws RemoteException;
    RequestParams getListenerByGroup(int indexGroup) throws RemoteException;
    ChunkHandlerStub getChunkHandler(int position) throws RemoteException;
    RequestParams getListenerAt(int indexGroup, int position) throws RemoteException;

    abstract class Stub extends Binder implements AidlListener {
        @Override
        public IBinder asBinder() {
            // The Stub object is its own binder, so asBinder hands back this object.
            return this;
        }

        public static AidlListener asInterface(IBinder binder) {
            // A plain cast, not a query of the binder: the argument must be an object that
            // implements AidlListener, and any other IBinder throws ClassCastException. A null
            // binder gives null.
            return (AidlListener) binder;
        }
    }
}
