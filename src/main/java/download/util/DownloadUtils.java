/*
 * Static helpers shared by the downloader, with no state of their own. Header lists start from
 * copyHeaders, which returns a fresh list without null entries. The add methods then extend that
 * list, consulting hasHeader so that a header already present is kept. Response lengths come from
 * the Content-Length and Content-Range headers. Any Throwable is turned by parseException into a
 * BaseException whose code the is-methods later classify. File helpers create, delete and rename
 * the files named by a DownloadInfo, and the process and network checks read the app context from
 * DownloadComponentManager.
 */
package download.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.g;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.c;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.engine.DefaultDownloadCache;
import app.download.log.DownloadLogger;
import app.download.task.DownloadFileWriter;
import app.download2.DownloadComponentManager;
import app.download2.DownloadDao;
import app.network.download.Connection;
import setupBrightnessWindow.JsonSink;
import setupBrightnessWindow.SaveCallback;

/**
 * The downloader's helpers: request headers, error kinds, the process and the network, and the
 * download's files (written as "name.tp" in its folder, renamed to its name when finished).
 */
public class DownloadUtils {
    public static final String TAG = "DownloadUtils";
    /** Errors of the network itself: no connection, timeout, unknown host, lost connection. */
    public static final int ERROR_NETWORK = 1023;

    // ---- process ----

    public static String processName() {
        // Application.getProcessName only exists from API level 28, so on older systems the call
        // throws and is caught here, and callers see null.
        try {
            return Application.getProcessName();
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isMainProcess() {
        Context context = DownloadComponentManager.getAppContext();
        String name = processName();
        // An unknown context or process name counts as the main process. Example: for package
        // "com.app", process "com.app" gives true and "com.app:downloader" gives false.
        return context == null || name == null || name.equals(context.getPackageName());
    }

    /** The downloader's own process (":downloader"). */
    public static boolean isDownloaderProcess() {
        String name = processName();
        // A null name counts as not being the downloader process, so isIndependentProcess and
        // getManagerKey also return false when the name cannot be read.
        return name != null && name.endsWith(":downloader");
    }

    public static boolean isIndependentProcess() {
        return isDownloaderProcess();
    }

    public static boolean isIndependentProcessDisabled() {
        return !DownloadComponentManager.supportsMultiProcess();
    }

    /** The side a record's writes go to from this process: the other one when this is the downloader. */
    public static boolean getManagerKey() {
        return isIndependentProcess();
    }

    public static boolean isAsyncEnabled() {
        return true;
    }

    public static boolean shouldSyncChunks() {
        return true;
    }

    public static g convertType(int ordinal) {
        g[] values = g.values();
        // Out-of-range ordinals fall back to g.MAIN instead of throwing: an ordinal of -1 or of
        // values.length both give g.MAIN.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : g.MAIN;
    }

    public static g toGroup(int ordinal) {
        return convertType(ordinal);
    }

    // ---- network ----

    public static NetworkInfo activeNetwork(Context context) {
        // Both a null context and a missing ConnectivityManager yield null, which
        // isNetworkAvailable and isWifiConnected treat as no connection.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected Wi-Fi network counts; a connected mobile network returns false here,
        // and so does checkSupported.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Traffic is sampled on the Wi-Fi counters when Wi-Fi carries it. */
    public static boolean checkSupported(Context context) {
        return isWifiConnected(context);
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either this process or the IPC caller holds the
        // permission; a null context returns false.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- headers ----

    public static List<com.ss.android.socialbase.downloader.model.c> copyHeaders(List<com.ss.android.socialbase.downloader.model.c> headers) {
        // Always a new mutable list, empty for null input, so the builders can append to it
        // without changing the caller's list; the entries themselves are the same objects, not
        // copies.
        List<com.ss.android.socialbase.downloader.model.c> list = new ArrayList<>();
        if (headers != null) {
            for (com.ss.android.socialbase.downloader.model.c header : headers) {
                // Dropping nulls here lets headerListEquals call OooO00o and OooO0O0 on every
                // entry without a null check.
                if (header != null) {
                    list.add(header);
                }
            }
        }
        return list;
    }

    /** The task's headers and a Range from start to end (to the end of the file when end is negative). */
    public static List<com.ss.android.socialbase.downloader.model.c> buildChunkHeaders(int retryCount, List<com.ss.android.socialbase.downloader.model.c> headers, long start, long end) {
        List<com.ss.android.socialbase.downloader.model.c> list = copyHeaders(headers);
        // Example: start 100, end 199 gives "bytes=100-199"; start 100, end -1 gives "bytes=100-",
        // an open range to the end of the file. The Range is appended after the task's entries,
        // whatever they contain.
        list.add(new com.ss.android.socialbase.downloader.model.c("Range", "bytes=" + start + "-" + (end >= 0 ? String.valueOf(end) : "")));
        return list;
    }

    public static List<com.ss.android.socialbase.downloader.model.c> buildRangeHeaders(int retryCount, List<com.ss.android.socialbase.downloader.model.c> headers, long start, long end) {
        return buildChunkHeaders(retryCount, headers, start, end);
    }

    /** The task's headers for a whole-file request (a head or a preconnect). */
    public static List<com.ss.android.socialbase.downloader.model.c> buildRequestHeaders(List<com.ss.android.socialbase.downloader.model.c> requestHeaders, List<com.ss.android.socialbase.downloader.model.c> taskHeaders, long downloadId, int chunkIndex) {
        // Task entries come first and the request's follow; a null list adds nothing, and a name
        // present in both lists is kept twice.
        List<com.ss.android.socialbase.downloader.model.c> list = copyHeaders(taskHeaders);
        list.addAll(copyHeaders(requestHeaders));
        return list;
    }

    public static void addRequestHeaders(List<com.ss.android.socialbase.downloader.model.c> headers, DownloadInfo info) {
        if (headers == null || info == null) {
            return;
        }
        // Each default goes in only when the info has a non-empty value and no entry of that name
        // exists, compared ignoring case, so a User-Agent or Referer the caller set wins.
        if (!TextUtils.isEmpty(info.userAgent) && !hasHeader(headers, "User-Agent")) {
            headers.add(new com.ss.android.socialbase.downloader.model.c("User-Agent", info.userAgent));
        }
        if (!TextUtils.isEmpty(info.referer) && !hasHeader(headers, "Referer")) {
            headers.add(new com.ss.android.socialbase.downloader.model.c("Referer", info.referer));
        }
    }

    public static void addCommonHeaders(List<com.ss.android.socialbase.downloader.model.c> headers, DownloadInfo info) {
        addRequestHeaders(headers, info);
    }

    /** Bytes as stored: no transfer encoding that would change the ranges' lengths. */
    public static void addExtraHeaders(List<com.ss.android.socialbase.downloader.model.c> headers, DownloadInfo info) {
        // Accept-Encoding: identity is added only when the list has none, so a caller's own
        // encoding choice is kept; a null list is left alone.
        if (headers != null && !hasHeader(headers, "Accept-Encoding")) {
            headers.add(new com.ss.android.socialbase.downloader.model.c("Accept-Encoding", "identity"));
        }
    }

    public static void addDownloadHeaders(List<com.ss.android.socialbase.downloader.model.c> headers, DownloadInfo info) {
        addExtraHeaders(headers, info);
    }

    public static boolean hasHeader(List<com.ss.android.socialbase.downloader.model.c> headers, String name) {
        // The list itself must not be null; both add methods check it before calling. Names match
        // ignoring case, so "range" finds "Range".
        for (com.ss.android.socialbase.downloader.model.c header : headers) {
            if (header != null && name.equalsIgnoreCase(header.OooO00o())) {
                return true;
            }
        }
        return false;
    }

    /** A request marked "download-no-retry: 1" is not tried on the other net lib. */
    public static boolean hasNoRetryHeader(List<com.ss.android.socialbase.downloader.model.c> headers) {
        if (headers == null) {
            return false;
        }
        for (com.ss.android.socialbase.downloader.model.c header : headers) {
            // The name matches ignoring case but the value must be exactly "1"; "true" or " 1"
            // does not count.
            if (header != null && "download-no-retry".equalsIgnoreCase(header.OooO00o()) && "1".equals(header.OooO0O0())) {
                return true;
            }
        }
        return false;
    }

    public static boolean headerListEquals(List<com.ss.android.socialbase.downloader.model.c> a, List<com.ss.android.socialbase.downloader.model.c> b) {
        // Nulls are dropped before comparing, so [A, null, B] equals [A, B].
        List<com.ss.android.socialbase.downloader.model.c> x = copyHeaders(a);
        List<com.ss.android.socialbase.downloader.model.c> y = copyHeaders(b);
        if (x.size() != y.size()) {
            return false;
        }
        // Entries are compared pairwise by position on both OooO00o and OooO0O0, so the same
        // entries in another order are unequal.
        for (int i = 0; i < x.size(); i++) {
            if (!TextUtils.equals(x.get(i).OooO00o(), y.get(i).OooO00o()) || !TextUtils.equals(x.get(i).OooO0O0(), y.get(i).OooO0O0())) {
                return false;
            }
        }
        return true;
    }

    /** A header value without line breaks or characters outside printable ASCII. */
    public static String formatHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only 0x20 to 0x7E pass: CR, LF and tab are dropped, as is any non-ASCII character.
            // So "a\r\nb" becomes "ab" and "café" becomes "caf".
            if (ch >= 0x20 && ch < 0x7f) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static boolean isSuccessCode(int code) {
        // 206 Partial Content is a success; 304 and every redirect are not.
        return code >= 200 && code < 300;
    }

    /** The body's length from Content-Length, else from Content-Range; -1 when unknown. */
    public static long getContentLength(Connection connection) {
        if (connection == null) {
            return -1;
        }
        try {
            // Content-Length wins when present; a value that is not a number throws, is caught,
            // and ends in -1 without trying Content-Range.
            String length = connection.getHeader("Content-Length");
            if (!TextUtils.isEmpty(length)) {
                return Long.parseLong(length.trim());
            }
            String range = connection.getHeader("Content-Range");
            if (!TextUtils.isEmpty(range) && range.startsWith("bytes ") && range.contains("-") && range.contains("/")) {
                String span = range.substring(6, range.indexOf('/'));
                long start = Long.parseLong(span.substring(0, span.indexOf('-')).trim());
                long end = Long.parseLong(span.substring(span.indexOf('-') + 1).trim());
                return end - start + 1;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** The whole file's length from Content-Range ("bytes a-b/total"), else from Content-Length. */
    public static long getTotalLength(Connection connection) {
        // A null connection throws here and is caught, after which getContentLength returns -1 for
        // it.
        try {
            String range = connection.getHeader("Content-Range");
            if (!TextUtils.isEmpty(range) && range.contains("/")) {
                String total = range.substring(range.indexOf('/') + 1).trim();
                if (!"*".equals(total)) {
                    return Long.parseLong(total);
                }
            }
        } catch (Exception ignored) {
        }
        return getContentLength(connection);
    }

    // ---- errors ----

    public static String getErrorMessage(Throwable e, String tag) {
        // Uses the Throwable's toString, so a null e gives "tag: null".
        return tag + ": " + e;
    }

    public static String buildErrorMessage(Throwable t, String tag) {
        return getErrorMessage(t, tag);
    }

    /** Logs a failure of the given step. */
    public static void logError(Throwable t, String tag) throws BaseException {
        // Only logs; nothing here throws a BaseException.
        DownloadLogger.warn(TAG, getErrorMessage(t, tag));
    }

    /** Turns any failure into the downloader's error and throws it. */
    public static void parseException(Throwable t, String tag) throws BaseException {
        // A BaseException passes unchanged so its code survives. Every IOException, including
        // SocketTimeoutException and UnknownHostException, becomes ERROR_NETWORK, which
        // isNetworkException recognises. Anything else becomes 1000, so this method always ends by
        // throwing.
        if (t instanceof BaseException) {
            throw (BaseException) t;
        }
        if (t instanceof IOException) {
            throw new BaseException(ERROR_NETWORK, getErrorMessage(t, tag));
        }
        throw new BaseException(1000, getErrorMessage(t, tag));
    }

    public static void rethrowAsBaseException(Throwable t, String tag) throws BaseException {
        parseException(t, tag);
    }

    public static boolean isNetworkException(BaseException e) {
        if (e == null) {
            return false;
        }
        Throwable cause = e.getCause();
        // SocketTimeoutException and UnknownHostException are subclasses of IOException, so any
        // IOException cause marks the error as a network one.
        return e.getErrorCode() == ERROR_NETWORK || e.getErrorCode() == 1022 || cause instanceof SocketTimeoutException
                || cause instanceof UnknownHostException || cause instanceof IOException;
    }

    public static boolean isPauseException(BaseException e) {
        // Only instances of c count.
        return e instanceof c;
    }

    /** An answer that asking again does not change (an error status, no body, a file that cannot be written). */
    public static boolean isPermanentError(BaseException e) {
        if (e == null) {
            return false;
        }
        int code = e.getErrorCode();
        return code == 1002 || code == 1004 || code == 1042 || code == 1054;
    }

    public static boolean isRecoverableError(BaseException e) {
        // Recoverable means present, outside the four permanent codes, and not a c; a null error
        // is neither permanent nor recoverable.
        return e != null && !isPermanentError(e) && !isPauseException(e);
    }

    /** A chunk's error that the download survives by moving the chunk to another runnable. */
    public static boolean isChunkRetryable(BaseException e, DownloadInfo info) {
        return false;
    }

    public static boolean isHttpNotModified(Exception e) {
        // Both the code 1002 and "304" in the message are needed; String.valueOf turns a null
        // message into "null", so the check returns false instead of throwing.
        return e instanceof BaseException && ((BaseException) e).getErrorCode() == 1002
                && String.valueOf(((BaseException) e).getErrorMessage()).contains("304");
    }

    // ---- chunks ----

    public static List<b> copySegments(List<b> chunks) {
        // A null list gives an empty list, and null entries are skipped.
        List<b> copy = new ArrayList<>();
        if (chunks == null) {
            return copy;
        }
        for (b chunk : chunks) {
            if (chunk == null) {
                continue;
            }
            // Each chunk is rebuilt from its id, index and offsets, with its current offset
            // copied, so moving a copy's currentOffset leaves the original untouched.
            b c = new b(chunk.downloadId, chunk.index, chunk.startOffset, chunk.endOffset);
            c.currentOffset = chunk.currentOffset;
            copy.add(c);
        }
        return copy;
    }

    public static <V> void copyToSparse(SparseArray<V> target, Map<Integer, V> source) {
        // A null target or source does nothing. Entries with a null key or value are skipped,
        // source entries overwrite equal keys in target, and other target keys stay.
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<Integer, V> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // ---- files ----

    public static DownloadFileWriter createFileWriter(DownloadInfo info, String dir, String name, int bufferSize) throws BaseException {
        try {
            File folder = new File(dir);
            // When mkdirs returns false, another thread may have made the folder meanwhile, so
            // existence is checked again before failing.
            if (!folder.exists() && !folder.mkdirs() && !folder.exists()) {
                throw new IOException("can't make " + dir);
            }
            return new DownloadFileWriter(new File(folder, name));
        } catch (IOException e) {
            throw new BaseException(1054, e);
        }
    }

    public static void closeQuietly(DownloadFileWriter writer) {
        if (writer == null) {
            return;
        }
        // An IOException from close is swallowed; runtime exceptions still propagate.
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void deleteFileByPath(String dir, String name) {
        // An empty folder or name does nothing, and a failed delete goes unreported.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return;
        }
        File file = new File(dir, name);
        if (file.exists()) {
            file.delete();
        }
    }

    /** Removes the file being written and, when asked, the finished file. */
    public static void removeFile(DownloadInfo info, boolean deleteTarget) {
        if (info == null) {
            return;
        }
        // The file at o0000o0O/o0000o0 is always deleted when present; the one at o0000O0/o000OOo
        // only when deleteTarget is true.
        deleteFileByPath(info.o0000o0O(), info.o0000o0());
        if (deleteTarget) {
            deleteFileByPath(info.o0000O0(), info.o000OOo());
        }
    }

    public static void removeAllFiles(DownloadInfo info) {
        removeFile(info, true);
    }

    /** Moves the written file to the given name and keeps that name. */
    public static void renameToTarget(DownloadInfo info, String targetName) throws BaseException {
        File temp = new File(info.o0000o0O(), info.o0000o0());
        File target = new File(info.o0000O0(), targetName);
        // A missing written file is not an error, and the new name is still recorded. Only a
        // failed rename throws 1001, and then o00OO0o0 is not called.
        if (temp.exists() && !temp.renameTo(target)) {
            throw new BaseException(1001, "can't rename " + temp + " to " + target);
        }
        info.o00OO0o0(targetName);
    }

    /** Moves the written file to the download's name; the monitor hears of a failure. */
    public static void saveAsTarget(DownloadInfo info, JsonSink monitor, SaveCallback callback) {
        File temp = new File(info.o0000o0O(), info.o0000o0());
        File target = new File(info.o0000O0(), info.o000OOo());
        // File.renameTo can fail on some platforms when the target already exists, so an existing
        // target is deleted first.
        if (target.exists()) {
            target.delete();
        }
        // Exactly one of onSuccess and onFailed is called, so callback must not be null; a failed
        // rename reports code 1001.
        if (temp.renameTo(target)) {
            callback.onSuccess();
        } else {
            callback.onFailed(new BaseException(1001, "can't rename " + temp + " to " + target));
        }
    }

    // ---- start ----

    /**
     * Resumes the stored unfinished downloads once the store has loaded them (the store resumes
     * them itself when it finishes loading later).
     */
    public static void resumeUnfinishedTasks(Context context) {
        DownloadDao store = DownloadComponentManager.getCacheStore();
        // Only a DefaultDownloadCache whose load has succeeded resumes here; any other store, or
        // one still loading, is left alone.
        if (store instanceof DefaultDownloadCache && store.isSyncSuccess()) {
            ((DefaultDownloadCache) store).resumeUnCompleteTask();
        }
    }

    public static boolean isFileExist(String dir, String name) {
        // Returns false for an empty folder or name instead of resolving a partial path.
        return !TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name) && new File(dir, name).exists();
    }

    /** "where: the error" for a failure report. */
    public static String formatError(Throwable e, String where) {
        // Same shape as getErrorMessage: "where: " followed by the error's toString.
        return where + ": " + e;
    }
}
