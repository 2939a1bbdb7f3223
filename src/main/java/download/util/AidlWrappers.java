/*
 * Adapts the download library's local callback interfaces to their Binder (AIDL) forms and back,
 * so the parts of a download task can be passed through Binder interfaces. Each wrap or unwrap
 * method returns null for a null argument; otherwise it returns an anonymous adapter that holds
 * the given object and forwards each call to it unchanged. Adapters whose target declares
 * RemoteException catch it, print the stack trace and return a fallback value (false, 0, null or
 * an empty string) instead of throwing. buildSession rebuilds a local DownloadTask from an
 * AidlListener by unwrapping each component, then copying listeners group by group and finally
 * chunk handlers. wrapSession does the reverse, and the shared main-thread Handler is used when
 * listener events must run on the main looper.
 */
package download.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

import app.download.task.AidlListener;
import app.download.task.DownloadTask;
import app.download2.ByteLimiter;
import app.download2.ProgressProvider;
import setupBrightnessWindow.BinaryCheck;
import setupBrightnessWindow.BinaryCheckStub;
import setupBrightnessWindow.BooleanCheck;
import setupBrightnessWindow.BooleanCheckStub;
import setupBrightnessWindow.ChunkFilter;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.ChunkHandlerStub;
import setupBrightnessWindow.DownloadConfig;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadEventListener;
import setupBrightnessWindow.DownloadFileInfo;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;
import setupBrightnessWindow.FailureHandler;
import setupBrightnessWindow.FailureHandlerStub;
import setupBrightnessWindow.HeaderProvider;
import setupBrightnessWindow.IntQuery;
import setupBrightnessWindow.JsonSink;
import setupBrightnessWindow.JsonSinkHolder;
import setupBrightnessWindow.JsonSinkStub;
import setupBrightnessWindow.RangeQuery;
import setupBrightnessWindow.RequestParams;
import setupBrightnessWindow.StringListCallback;
import setupBrightnessWindow.StringListFilter;
import setupBrightnessWindow.StringListFilterHolder;
import setupBrightnessWindow.TaskListenerStub;
import setupBrightnessWindow.TaskState;
import setupBrightnessWindow.VoidTask;
import setupBrightnessWindow.VoidTaskStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在AIDL接口与本地接口之间相互转换
 */
public class AidlWrappers {
    /**
     * Shared by every adapter from wrapTaskListenerOn through getMainHandler. It is created when
     * the class is initialised and bound to the main looper, so a Runnable posted to it runs on
     * the main thread whatever thread posts it. The field is public and not final, so assigning it
     * changes where later main-thread callbacks go.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Turns a Binder DownloadConfig into a local DownloadEventListener. Percent and position are
     * passed on unchanged. A RemoteException from the remote side is printed and swallowed, so a
     * progress update that fails to cross is lost and the caller never learns of it.
     */
    public static DownloadEventListener wrapProgressListener(final DownloadConfig progressListener) {
        if (progressListener == null) {
            return null;
        }
        return new DownloadEventListener(){
            @Override
            public void onProgress(int percent, int position) {
                try {
                    progressListener.onProgress(percent, position);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Turns a Binder RequestParams listener into a local TaskListenerStub whose every lifecycle
     * callback forwards the same DownloadInfo and, where present, the BaseException. Each callback
     * catches its own RemoteException, so one failed delivery does not stop later events. Because
     * the result is a TaskListenerStub, onComplete still reaches the remote side if this adapter
     * is passed back through wrapTaskListenerOn, which delivers onComplete only to
     * TaskListenerStub instances.
     */
    public static DownloadConfigListener wrapTaskListener(final RequestParams downTaskListener) {
        if (downTaskListener == null) {
            return null;
        }
        return new TaskListenerStub(){
            @Override
            public void onPrepare(DownloadInfo info) {
                try {
                    downTaskListener.onPrepare(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart(DownloadInfo info) {
                try {
                    downTaskListener.onStart(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(DownloadInfo info) {
                try {
                    downTaskListener.onProgress(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(DownloadInfo info) {
                try {
                    downTaskListener.onSuccess(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(DownloadInfo info, BaseException error) {
                try {
                    downTaskListener.onFailure(info,error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(DownloadInfo info, BaseException error) {
                try {
                    downTaskListener.onRetry(info,error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPause(DownloadInfo info) {
                try {
                    downTaskListener.onPause(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(DownloadInfo info) {
                try {
                    downTaskListener.onCancel(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadInfo info, BaseException error) {
                try {
                    downTaskListener.onError(info,error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFirstStart(DownloadInfo info) {
                try {
                    downTaskListener.onFirstStart(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWait(DownloadInfo info) {
                try {
                    downTaskListener.onWait(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(DownloadInfo info) {
                try {
                    downTaskListener.onComplete(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Exposes a local ErrorHandler as a TaskState Binder object for wrapSession.getErrorHandler.
     * Nothing is caught here: the local handler does not throw RemoteException, and any runtime
     * exception it raises propagates to whoever invoked the stub.
     */
    public static TaskState wrapDownloadCallback(final ErrorHandler errorCallback) {
        if (errorCallback == null) {
            return null;
        }
        return new TaskState.Stub() {
            @Override
            public void handleError(int errorCode, DownloadInfo mInfo, String mErrorMessage, String mIgnoreErrorMessage) throws RemoteException {
                errorCallback.handleError(errorCode, mInfo, mErrorMessage, mIgnoreErrorMessage);
            }

            @Override
            public boolean isHandled(boolean notify) throws RemoteException{
                return errorCallback.isHandled(notify);
            }

            @Override
            public String getErrorMessage() throws RemoteException {
                return errorCallback.getErrorMessage();
            }
        };
    }

    /**
     * Reverse of wrapDownloadCallback, used by buildSession for setErrorHandler. When the Binder
     * call fails, handleError does nothing, isHandled reports false and getErrorMessage returns
     * null.
     */
    public static ErrorHandler unwrapDownloadCallback(final TaskState errorCallback) {
        if (errorCallback == null) {
            return null;
        }
        return new ErrorHandler() {
            @Override
            public void handleError(int errorCode, DownloadInfo mInfo, String mErrorMessage, String mIgnoreErrorMessage) {
                try {
                    errorCallback.handleError(errorCode, mInfo, mErrorMessage, mIgnoreErrorMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isHandled(boolean notify)  {
                try {
                    return errorCallback.isHandled(notify);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Reached only after a RemoteException; the handler is then reported as not having
                // handled the error.
                return false;
            }

            @Override
            public String getErrorMessage()  {
                try {
                    return errorCallback.getErrorMessage();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Reached only after a RemoteException, so callers must accept a null message.
                return null;
            }
        };
    }

    /**
     * Turns a Binder ChunkFilter into the local ChunkFilterStub type; buildSession uses it for
     * setNetworkFactory. Each of accept, filter and check is a separate Binder call and returns
     * false if that call fails.
     */
    public static ChunkFilterStub wrapChunkFilter(final ChunkFilter chunkFactory) {
        if (chunkFactory == null) {
            return null;
        }
        return new ChunkFilterStub() {
            @Override
            public boolean accept(DownloadInfo info) {
                try {
                    return chunkFactory.accept(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean filter(DownloadInfo info) {
                try {
                    return chunkFactory.filter(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean check(DownloadInfo info) {
                try {
                    return chunkFactory.check(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }


        };
    }

    /**
     * Exposes a local ChunkFilterStub as a ChunkFilter Binder object for
     * wrapSession.getNetworkFactory. It is the inverse of wrapChunkFilter, and the three checks
     * pass straight through.
     */
    public static ChunkFilter unwrapChunkFilter(final ChunkFilterStub chunkFactory) {
        if (chunkFactory == null) {
            return null;
        }
        return new ChunkFilter.Stub() {
            @Override
            public boolean accept(DownloadInfo info) throws RemoteException {
                return chunkFactory.accept(info);
            }

            @Override
            public boolean filter(DownloadInfo info) throws RemoteException {
                return chunkFactory.filter(info);
            }

            @Override
            public boolean check(DownloadInfo info) throws RemoteException {
                return chunkFactory.check(info);
            }

        };
    }

    /**
     * Exposes a local ProgressProvider as a RangeQuery Binder object for
     * wrapSession.getEventListener. The two int arguments are forwarded as given, and the long
     * offset is returned unchanged.
     */
    public static RangeQuery wrapRangeQuery(final ProgressProvider rangeQueryInterface) {
        if (rangeQueryInterface == null) {
            return null;
        }
        return new  RangeQuery.Stub() {

            @Override
            public long getByteOffset(int length, int bufferSize) throws RemoteException {
                return rangeQueryInterface.getByteOffset(length, bufferSize);
            }
        };
    }

    /**
     * Exposes a local DownloadEventListener as a DownloadConfig Binder object. When called from
     * another process, onProgress runs on a Binder thread rather than the main thread, because no
     * Handler is involved here.
     */
    public static DownloadConfig unwrapProgressListener(final DownloadEventListener progressListener) {
        if (progressListener == null) {
            return null;
        }
        return new DownloadConfig.Stub() {
            @Override
            public void onProgress(int percent, int position) {
                progressListener.onProgress(percent, position);
            }
        };
    }

    /**
     * Exposes a local ByteLimiter as an IntQuery Binder object for wrapSession.getChunkCounter. It
     * maps a long byte length to an int buffer size.
     */
    public static IntQuery wrapIntQuery(final ByteLimiter byteLimiter) {
        if (byteLimiter == null) {
            return null;
        }
        return new  IntQuery.Stub() {
            @Override
            public int computeBufferSize(long byteLength) throws RemoteException {
                return byteLimiter.computeBufferSize(byteLength);
            }
        };
    }

    /**
     * Reverse of wrapIntQuery, used by buildSession for setChunkCounter. A failed Binder call
     * yields 0 instead of an exception.
     */
    public static ByteLimiter unwrapIntQuery(final IntQuery intQuery) {
        if (intQuery == null) {
            return null;
        }
        return new ByteLimiter() {
            @Override
            public int computeBufferSize(long length) {
                try {
                    return intQuery.computeBufferSize(length);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };
    }

    /**
     * Exposes a local FailureHandler as a FailureHandlerStub Binder object for
     * wrapSession.getRetryPolicy. The chunk is forwarded even when it is null, unlike
     * unwrapFailureHandler, which drops null chunks before crossing.
     */
    public static FailureHandlerStub wrapFailureHandler(final FailureHandler failureHandler) {
        if (failureHandler == null) {
            return null;
        }
        return new FailureHandlerStub.Stub() {
            @Override
            public void handleFailure(DownloadInfo chunk, BaseException error, int code) throws RemoteException {
                failureHandler.handleFailure(chunk, error, code);
            }
        };
    }


    /**
     * Exposes a local DownloadMonitor as a DownloadFileInfo Binder object; resolveUri passes the
     * name and extension through and returns the local Uri.
     */
    public static DownloadFileInfo wrapUriResolver(final DownloadMonitor uriResolver) {
        if (uriResolver == null) {
            return null;
        }
        return new  DownloadFileInfo.Stub() {
            @Override
            public Uri resolveUri(String name, String ext) throws RemoteException {
                return uriResolver.resolveUri(name, ext);
            }
        };
    }

    /**
     * mainThread为true时，回调通过主线程Handler执行
     */
    public static RequestParams wrapTaskListenerOn(final DownloadConfigListener downTaskListener, final boolean mainThread) {
        // A null listener gives a null result, so getListenerByGroup and getListenerAt report an
        // empty slot as null, and buildSession and fillTaskLists skip it.
        if (downTaskListener == null) {
            return null;
        }
        return new  RequestParams.Stub() {

            // The key is the local listener's hashCode. fillTaskLists uses it as the SparseArray
            // key, so two listeners with equal hash codes share one slot and the later one
            // replaces the earlier.
            @Override
            public int getKey() throws RemoteException {
                return downTaskListener.hashCode();
            }

            @Override
            public void onPrepare(final DownloadInfo info) throws RemoteException {
                // Posting makes delivery asynchronous: the Binder method returns before the
                // listener runs, and info is captured as final for the later run. Events posted to
                // the one main Handler run in the order they were posted.
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onPrepare(info);
                        }
                    });
                } else {
                    // Without mainThread the listener runs synchronously on the thread that
                    // invoked this stub, which for a remote caller is a Binder thread.
                    downTaskListener.onPrepare(info);
                }
            }

            @Override
            public void onStart(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onStart(info);
                        }
                    });
                } else {
                    downTaskListener.onStart(info);
                }
            }

            @Override
            public void onProgress(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onProgress(info);
                        }
                    });
                } else {
                    downTaskListener.onProgress(info);
                }
            }

            @Override
            public void onSuccess(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onSuccess(info);
                        }
                    });
                } else {
                    downTaskListener.onSuccess(info);
                }
            }

            @Override
            public void onFailure(final DownloadInfo info, final BaseException error) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onFailure(info, error);
                        }
                    });
                } else {
                    downTaskListener.onFailure(info, error);
                }
            }

            @Override
            public void onRetry(final DownloadInfo info, final BaseException error) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onRetry(info, error);
                        }
                    });
                } else {
                    downTaskListener.onRetry(info, error);
                }
            }

            @Override
            public void onPause(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onPause(info);
                        }
                    });
                } else {
                    downTaskListener.onPause(info);
                }
            }

            @Override
            public void onCancel(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onCancel(info);
                        }
                    });
                } else {
                    downTaskListener.onCancel(info);
                }
            }

            @Override
            public void onError(final DownloadInfo info, final BaseException error) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onError(info, error);
                        }
                    });
                } else {
                    downTaskListener.onError(info, error);
                }
            }

            @Override
            public void onFirstStart(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onFirstStart(info);
                        }
                    });
                } else {
                    downTaskListener.onFirstStart(info);
                }
            }

            @Override
            public void onWait(final DownloadInfo info) throws RemoteException {
                if (mainThread) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            downTaskListener.onWait(info);
                        }
                    });
                } else {
                    downTaskListener.onWait(info);
                }
            }

            @Override
            public void onComplete(final DownloadInfo info) throws RemoteException {
                // onComplete is delivered only when the local listener is a TaskListenerStub. For
                // any other DownloadConfigListener the event ends here and the listener is never
                // called.
                if (downTaskListener instanceof TaskListenerStub) {
                    if (mainThread) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ((TaskListenerStub) downTaskListener).onComplete(info);
                            }
                        });
                    } else {
                        ((TaskListenerStub) downTaskListener).onComplete(info);
                    }
                }
            }
        };
    }

    /**
     * Exposes a local BooleanCheck as a BooleanCheckStub Binder object for
     * wrapSession.getNotifier.
     */
    public static BooleanCheckStub wrapBooleanCheck(final BooleanCheck booleanCheck) {
        if (booleanCheck == null) {
           return null;
        }
        return new BooleanCheckStub.Stub() {
            @Override
            public boolean isEnabled() throws RemoteException {
                return booleanCheck.isEnabled();
            }
        };
    }

    /**
     * Reverse of wrapBooleanCheck, used by buildSession for setNotifier. A failed Binder call
     * reads as disabled (false).
     */
    public static BooleanCheck unwrapBooleanCheck(final BooleanCheckStub booleanCheck) {
        if (booleanCheck == null) {
            return null;
        }
        return new BooleanCheck() {
            @Override
            public boolean isEnabled() {
                try {
                    return booleanCheck.isEnabled();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Exposes a local JsonSink as a JsonSinkHolder Binder object for
     * wrapSession.getThreadPoolProvider. JSON crosses the Binder boundary as a String and is
     * parsed back into a JSONObject here. getIntArray is available only when the local sink is a
     * JsonSinkStub; otherwise it returns null.
     */
    public static JsonSinkHolder wrapJsonSink(final JsonSink jsonSink) {
        if (jsonSink == null) {
            return null;
        }
        return new JsonSinkHolder.Stub() {
            @Override
            public void setJson(String json) throws RemoteException {
                // TextUtils.isEmpty is true for both null and a zero-length string, so neither
                // reaches the JSONObject constructor and the sink is left untouched.
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                try {
                    // Input that is not a JSON object, for example "[1]", makes the constructor
                    // throw JSONException. The error is printed and setJson on the local sink is
                    // never called.
                    JSONObject object = new JSONObject(json);
                    jsonSink.setJson(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int[] getIntArray() throws RemoteException {
                // Only JsonSinkStub declares getIntArray, so any other JsonSink gives null to the
                // remote caller.
                return jsonSink instanceof JsonSinkStub ? ((JsonSinkStub)jsonSink).getIntArray() : null;
            }

            @Override
            public String getJson() throws RemoteException {
                return jsonSink.getJson();
            }
        };
    }

    /**
     * Reverse of wrapJsonSink, used by buildSession for setThreadPoolProvider. The result is a
     * JsonSinkStub, so getIntArray survives a round trip through wrapJsonSink. On a failed call,
     * getIntArray returns null while getJson returns an empty, non-null string.
     */
    public static JsonSink unwrapJsonSink(final JsonSinkHolder jsonSink) {
        if (jsonSink == null) {
            return null;
        }
        return new JsonSinkStub() {

            @Override
            public int[] getIntArray() {
                try {
                    return jsonSink.getIntArray();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void setJson(JSONObject object) {
                // A null object is dropped here instead of being sent, matching the empty-string
                // check on the other side.
                if (object == null) {
                    return;
                }
                try {
                    // toString gives the compact JSON text that wrapJsonSink's setJson parses back
                    // into an object.
                    jsonSink.setJson(object.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String getJson() {
                try {
                    return jsonSink.getJson();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return "";
            }
        };
    }

    /**
     * Exposes a local ChunkHandler as a ChunkHandlerStub Binder object for
     * wrapSession.getChunkHandler. The stub's handle declares only RemoteException, so a
     * BaseException from the local handler is rethrown as an IllegalArgumentException that keeps
     * it as the cause.
     */
    public static ChunkHandlerStub wrapChunkHandler(final ChunkHandler httpServiceHandler) {
        if (httpServiceHandler == null) {
            return null;
        }
        return new  ChunkHandlerStub.Stub() {
            @Override
            public boolean canHandle(DownloadInfo chunk) throws RemoteException {
                return httpServiceHandler.canHandle(chunk);
            }

            @Override
            public void handle(DownloadInfo chunk) throws RemoteException {
                try {
                    httpServiceHandler.handle(chunk);
                } catch (BaseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    /**
     * Reverse of wrapChunkHandler, used by fillFailureRecords. canHandle reports false when the
     * Binder call fails.
     */
    public static ChunkHandler unwrapChunkHandler(final ChunkHandlerStub httpServiceHandler) {
        if (httpServiceHandler == null) {
            return null;
        }
        return new ChunkHandler() {

            @Override
            public boolean canHandle(DownloadInfo info) {
                try {
                    return httpServiceHandler.canHandle(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void handle(DownloadInfo info) throws BaseException {
                try {
                    httpServiceHandler.handle(info);
                } catch (RemoteException e) {
                    // Turning the RemoteException into a BaseException, with the original as
                    // cause, means callers see handle fail through its declared exception type
                    // rather than return as if it had succeeded.
                    throw new BaseException(1008 ,e);
                }
            }
        };
    }

    /**
     * Reverse of wrapFailureHandler, used by buildSession for setRetryPolicy. A null downloadInfo
     * returns early without any Binder call, and a RemoteException is printed and swallowed.
     */
    public static FailureHandler unwrapFailureHandler(final FailureHandlerStub failureHandler) {
        if (failureHandler == null) {
            return null;
        }
        return new  FailureHandler() {
            @Override
            public void handleFailure(DownloadInfo downloadInfo, BaseException error, int code) {
                if (downloadInfo == null) {
                    return;
                }
                try {
                    failureHandler.handleFailure(downloadInfo, error, code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Exposes a local VoidTask as a VoidTaskStub Binder object; wrapBinaryCheck relies on
     * unwrapVoidTask, its inverse, for the cancel listener.
     */
    public static VoidTaskStub wrapVoidTask(final VoidTask voidTask) {
        if (voidTask == null) {
            return null;
        }
        return new  VoidTaskStub.Stub() {
            @Override
            public void execute() throws RemoteException {
                voidTask.execute();
            }
        };
    }

    /**
     * Exposes a local StringListCallback as a StringListFilter Binder object.
     * unwrapStringListFilter uses it to send the caller's callback across the boundary.
     */
    public static StringListFilter wrapStringListCallback(final StringListCallback voidTask) {
        if (voidTask == null) {
            return null;
        }
        return new  StringListFilter.Stub() {
            @Override
            public void apply(List<String> urlList) {
                voidTask.apply(urlList);
            }

            @Override
            public boolean isAvailable() {
                return voidTask.isAvailable();
            }
        };
    }

    /**
     * Reverse of wrapVoidTask; a failed execute is printed and otherwise ignored.
     */
    public static VoidTask unwrapVoidTask(final VoidTaskStub voidTask) {
        if (voidTask == null) {
            return null;
        }
        return new  VoidTask() {
            @Override
            public void execute() {
                try {
                    voidTask.execute();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Exposes a local BinaryCheck as a BinaryCheckStub Binder object for
     * wrapSession.getSpeedLimiter. The cancel listener travels the opposite way, so it arrives as
     * a Binder VoidTaskStub and is converted to a local VoidTask before verify runs; a null
     * listener stays null.
     */
    public static BinaryCheckStub wrapBinaryCheck(final BinaryCheck binaryCheck) {
        if (binaryCheck == null) {
            return null;
        }
        return new  BinaryCheckStub.Stub() {
            @Override
            public boolean verify(long start, long end, VoidTaskStub cancelListener) throws RemoteException {
                return binaryCheck.verify(start, end, unwrapVoidTask(cancelListener));
            }
        };
    }

    /**
     * Reverse of wrapBinaryCheck, used by buildSession for setSpeedLimiter. The local cancel
     * listener is wrapped as a Binder object before the call, and verify reports false if the call
     * fails.
     */
    public static BinaryCheck unwrapBinaryCheck(final BinaryCheckStub binaryCheck) {
        if (binaryCheck == null) {
            return null;
        }
        return new  BinaryCheck() {
            @Override
            public boolean verify(long start, long end, VoidTask cancelListener) {
                try {
                    return binaryCheck.verify(start, end, wrapVoidTask(cancelListener));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Reverse of wrapUriResolver, used by buildSession for setFileNamer. A failed Binder call
     * gives a null Uri.
     */
    public static DownloadMonitor unwrapUriResolver(final DownloadFileInfo uriResolverStub) {
        if (uriResolverStub == null) {
            return null;
        }
        return new  DownloadMonitor() {
            @Override
            public Uri resolveUri(String name, String ext) {
                try {
                    return uriResolverStub.resolveUri(name, ext);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Reverse of wrapStringListCallback. apply silently drops a failed call, and isAvailable
     * reports false.
     */
    public static StringListCallback unwrapStringListCallback(final StringListFilter booleanCheck) {
        if (booleanCheck == null) {
            return null;
        }
        return new  StringListCallback() {
            @Override
            public void apply(List<String> urlList) {
                try {
                    booleanCheck.apply(urlList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isAvailable() {
                try {
                    return booleanCheck.isAvailable();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Exposes a local HeaderProvider as a StringListFilterHolder Binder object for
     * wrapSession.getHeaderProvider. The provider and its callback cross in opposite directions,
     * so the incoming Binder callback is turned into a local StringListCallback before provide is
     * called.
     */
    public static StringListFilterHolder wrapStringListFilter(final HeaderProvider booleanCheck) {
        if (booleanCheck == null) {
            return null;
        }
        return new  StringListFilterHolder.Stub() {
            @Override
            public boolean provide(StringListFilter callback) throws RemoteException {
                return booleanCheck.provide(unwrapStringListCallback(callback));
            }
        };
    }

    /**
     * Reverse of wrapStringListFilter, used by buildSession for setHeaderProvider. The local
     * callback is wrapped as a Binder object for the remote provider, and provide reports false if
     * the call fails.
     */
    public static HeaderProvider unwrapStringListFilter(final StringListFilterHolder booleanCheck) {
        if (booleanCheck == null) {
            return null;
        }
        return new  HeaderProvider() {
            @Override
            public boolean provide(StringListCallback callback) {
                try {
                    return booleanCheck.provide(wrapStringListCallback(callback));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Reverse of wrapRangeQuery, used by buildSession for setEventListener. A failed Binder call
     * yields an offset of 0.
     */
    public static ProgressProvider unwrapRangeQuery(final RangeQuery rangeQueryInterface) {
        if (rangeQueryInterface == null) {
            return null;
        }
        return new  ProgressProvider() {

            @Override
            public long getByteOffset(int length, int bufferSize) {
                try {
                    return rangeQueryInterface.getByteOffset(length, bufferSize);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };
    }

    /**
     * Copies one listener group from the remote task into the local one. The remote RequestParams
     * entries are collected into a SparseArray keyed by getKey and then handed to
     * replaceGroupListeners. A RemoteException is not caught here and propagates to buildSession.
     */
    public static void fillTaskLists(DownloadTask task, AidlListener stub, g group) throws RemoteException {
        SparseArray<DownloadConfigListener> listeners = new SparseArray<>();
        // The loop condition calls getListenerCount again on every pass, so each iteration costs
        // one extra Binder call.
        for (int i = 0; i < stub.getListenerCount(group.ordinal()); i++) {
            RequestParams appListener = stub.getListenerAt(group.ordinal(), i);
            // Null entries are skipped. If the count is 3 and entry 1 is null, the array ends with
            // 2 listeners.
            if (appListener != null) {
                // SparseArray.put overwrites an existing key, so two entries with the same getKey
                // leave only the later one.
                listeners.put(appListener.getKey(), wrapTaskListener(appListener));
            }
        }
        task.replaceGroupListeners(listeners, group);
    }

    /**
     * 由Aidl对象构建本地任务对象
     */
    public static DownloadTask buildSession(AidlListener stub) {
        // A null stub gives a null task; a RemoteException at any step below also discards the
        // partly built task and returns null.
        if (stub == null) {
            return null;
        }
        try {
            // The DownloadInfo is fetched first because the DownloadTask constructor takes it.
            DownloadTask task = new DownloadTask(stub.getDownloadInfo());
            // Each setter returns the task, so the calls chain. Every getter is its own Binder
            // call, and a null component stays null because each unwrap method returns null for
            // null. The network factory goes through wrapChunkFilter because that method converts
            // the Binder ChunkFilter into the local ChunkFilterStub.
            task.setChunkCounter(unwrapIntQuery(stub.getChunkCounter()))
                    .setErrorHandler(unwrapDownloadCallback(stub.getErrorHandler()))
                    .setNotifier(unwrapBooleanCheck(stub.getNotifier()))
                    .setRetryPolicy(unwrapFailureHandler(stub.getRetryPolicy()))
                    .setThreadPoolProvider(unwrapJsonSink(stub.getThreadPoolProvider()))
                    .setHeaderProvider(unwrapStringListFilter(stub.getHeaderProvider()))
                    .setSpeedLimiter(unwrapBinaryCheck(stub.getSpeedLimiter()))
                    .setFileNamer(unwrapUriResolver(stub.getFileNamer()))
                    .setNetworkFactory(wrapChunkFilter(stub.getNetworkFactory()))
                    .setEventListener(unwrapRangeQuery(stub.getEventListener()));
            // The single listener for each group is keyed by the Binder object's own hashCode, not
            // by getKey as fillTaskLists does.
            RequestParams appListener = stub.getListenerByGroup(g.MAIN.ordinal());
            if (appListener != null) {
                task.putMainListener(appListener.hashCode(), wrapTaskListener(appListener));
            }
            appListener = stub.getListenerByGroup(g.SUB.ordinal());
            if (appListener != null) {
                task.putSubListener(appListener.hashCode(), wrapTaskListener(appListener));
            }
            appListener = stub.getListenerByGroup(g.NOTIFICATION.ordinal());
            if (appListener != null) {
                task.putNotificationListener(appListener.hashCode(), wrapTaskListener(appListener));
            }
            // The three groups are copied in the order MAIN, SUB, NOTIFICATION, after the single
            // per-group listeners above have been put.
            fillTaskLists(task, stub, g.MAIN);
            fillTaskLists(task, stub, g.SUB);
            fillTaskLists(task, stub, g.NOTIFICATION);

            // Chunk handlers are copied last, once all listeners are in place.
            fillFailureRecords(task, stub);
            return task;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * 构建任务试图Aidl对象
     */
    public static AidlListener wrapSession(final DownloadTask session) {
        // Each getter below builds a new adapter on every call and caches nothing, so two calls
        // return different Binder objects that forward to the same session component.
        if (session == null) {
            return null;
        }
        return new AidlListener.Stub() {

            @Override
            public DownloadInfo getDownloadInfo() throws RemoteException {
                return session.getDownloadInfo();
            }

            @Override
            public IntQuery getChunkCounter() throws RemoteException {
                return wrapIntQuery(session.getChunkCounter());
            }

            @Override
            public TaskState getErrorHandler() throws RemoteException {
                return wrapDownloadCallback(session.getErrorHandler());
            }

            @Override
            public ChunkFilter getNetworkFactory() throws RemoteException {
                return unwrapChunkFilter(session.getNetworkFactory());
            }

            @Override
            public BooleanCheckStub getNotifier() throws RemoteException {
                return wrapBooleanCheck(session.getNotifier());
            }

            @Override
            public FailureHandlerStub getRetryPolicy() throws RemoteException {
                return wrapFailureHandler(session.getRetryPolicy());
            }

            @Override
            public StringListFilterHolder getHeaderProvider() throws RemoteException {
                return wrapStringListFilter(session.getHeaderProvider());
            }

            @Override
            public RangeQuery getEventListener() throws RemoteException {
                return wrapRangeQuery(session.getEventListener());
            }

            @Override
            public BinaryCheckStub getSpeedLimiter() throws RemoteException {
                return wrapBinaryCheck(session.getSpeedLimiter());
            }

            @Override
            public JsonSinkHolder getThreadPoolProvider() throws RemoteException {
                return wrapJsonSink(session.getThreadPoolProvider());
            }

            @Override
            public DownloadFileInfo getFileNamer() throws RemoteException {
                return wrapUriResolver(session.getFileNamer());
            }

            @Override
            public int getListenerTotal() throws RemoteException {
                // This total comes from session.getListeners(), and fillFailureRecords uses it as
                // its loop bound for getChunkHandler.
                return session.getListeners().size();
            }

            @Override
            public int getListenerCount(int indexGroup) throws RemoteException {
                // The int index that callers build with ordinal() is turned back into a group by
                // DownloadUtils.toGroup.
                return session.getListenerCount(DownloadUtils.toGroup(indexGroup));
            }

            @Override
            public RequestParams getListenerByGroup(int indexGroup) throws RemoteException {
                // Every group except SUB gets main-thread delivery. For example, g.MAIN.ordinal()
                // yields a listener that posts to the main Handler, while g.SUB.ordinal() yields
                // one that calls straight through on the Binder thread.
                return wrapTaskListenerOn(session.getListenerByGroup(DownloadUtils.toGroup(indexGroup)), indexGroup != g.SUB.ordinal());
            }

            @Override
            public ChunkHandlerStub getChunkHandler(int position) throws RemoteException {
                // The position is passed to the session as given, and a null handler comes back as
                // a null stub.
                return wrapChunkHandler(session.getChunkHandler(position));
            }

            @Override
            public RequestParams getListenerAt(int indexGroup, int position) throws RemoteException {
                // Uses the same main-thread rule as getListenerByGroup, so a listener fetched by
                // position behaves the same way as one fetched by group.
                return wrapTaskListenerOn(session.getListenerAt(DownloadUtils.toGroup(indexGroup), position), indexGroup != g.SUB.ordinal());
            }
        };
    }

    /**
     * Copies chunk handlers from the remote task into the local one in index order, up to
     * getListenerTotal, which is queried again over Binder on each pass. Null entries are skipped,
     * each handler is unwrapped before being appended, and a RemoteException propagates to
     * buildSession.
     */
    public static void fillFailureRecords(DownloadTask session, AidlListener stub) throws RemoteException {
        for (int i = 0; i < stub.getListenerTotal(); i++) {
            ChunkHandlerStub appListener = stub.getChunkHandler(i);
            if (appListener != null) {
                session.addChunkHandler(unwrapChunkHandler(appListener));
            }
        }
    }

}
