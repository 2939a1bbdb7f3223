/*
 * Serves video bytes to a local stream handler from a disk cache split into 2 MiB chunk files,
 * downloading missing chunks on demand. serve takes the remote URL from the path query parameter.
 * serveRange gets the total length from memory, from a length file or from a network request whose
 * headers it waits for, then streamWhole or streamRange walk the content 32 KiB at a time. Each
 * chunk is read from its file if the file exists, otherwise from a download task that
 * DownloadManager holds under the chunk path, and the next preloadCount chunks are queued as
 * downloads. Task lookup and creation share the class lock.
 */
package video.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import http.HttpEvent;
import http.HttpEventListener;
import http.HttpContext;

import webserver.ChmStreamUtil;
import webserver.ResourceStreamHandler;

import video.cache.CacheDirs;
import video.cache.CacheLog;
import video.cache.FileUtils;
import video.cache.KeyHasher;
import video.cache.MediaSource;

import http.download.HttpRequest;

import download.task.DownloadEntry;
import download.task.DownloadManager;

import video.download.VideoDownloadTask;

public class VideoProxyCache implements ResourceStreamHandler {
    /**
     * Chunk size is 2 MiB (2,097,152 bytes), so byte offset 5,000,000 falls in chunk 2, at 805,696
     * within it.
     */
    public static final int blockSize = 2 * 1024 * 1024;
    /**
     * Longest wait, in milliseconds, for response headers when the content length is unknown.
     */
    public static final int timeoutMillis = 20000;
    public HttpContext config;
    /**
     * Content lengths keyed by remote URL, filled only from a successful header event. A
     * concurrent map lets the listener write and the serving code read without an extra lock.
     */
    public Map<String, Integer> contentLengths;
    /**
     * Static, so a value set through any instance applies to every instance; at 0, no chunks ahead
     * are queued.
     */
    public static int preloadCount = 0;

    public VideoProxyCache(HttpContext config) {
        this.config = config;
        this.contentLengths = new ConcurrentHashMap<String, Integer>();
    }

    /**
     * The file name is the hashed key plus the chunk index, so every offset within one 2 MiB span
     * maps to the same file. With no cache directory this throws IOException.
     */
    private String chunkPath(String key, int start) throws IOException {
        File dir = CacheDirs.getCacheDir();
        if (dir == null) {
            throw new IOException();
        }

        int index = chunkIndex(start);
        String chunkName = KeyHasher.hash(key) + "_" + index;
        File file = new File(dir, chunkName);
        return file.getAbsolutePath();
    }

    /**
     * Integer division, so an offset of -1 truncates to chunk 0.
     */
    private int chunkIndex(int offset) {
        return offset / blockSize;
    }

    /**
     * Tries the in-memory map first, then the length file, then a live request. A value read from
     * the file is returned without being added to the map.
     */
    private int fetchContentLength(final String url) throws IOException {
        if (this.contentLengths.containsKey(url)) {
            return this.contentLengths.get(url);
        }

        int length = readContentLength(url);
        if (length > 0) {
            return length;
        }

        // headersDone, guarded by lock, records that the listener already ran, so a header event
        // that arrives before the wait below cannot leave this thread blocked for the full
        // timeout.
        final Object lock = new Object();
        final boolean[] headersDone = new boolean[1];
        HttpEvent request = new HttpRequest(config);
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object arg) {
                // Only event type 10 is handled, and its argument is cast to a map of header names
                // to values.
                if (eventType == 10) {
                    HashMap<String, String> headers = (HashMap<String, String>) arg;
                    synchronized (lock) {
                        if (!event.isCanceled()) {
                            // The lookups use lowercase names, so the map must hold lowercase keys
                            // for a match.
                            String contentType = headers.get("content-type");
                            String contentStr = headers.get("content-length");

                            // The length is stored only for a video content type. For other types,
                            // or for a length that fails to parse, the flag is still set and the
                            // check after the wait throws.
                            if (!TextUtils.isEmpty(contentStr) && !TextUtils.isEmpty(contentType) && contentType.contains("video")) {
                                try {
                                    int length = Integer.parseInt(contentStr);
                                    VideoProxyCache.this.contentLengths.put(url, length);
                                    VideoProxyCache.this.writeContentLength(url, length);
                                } catch (Exception e) {
                                }
                            }
                            // A canceled event sets nothing, so the waiting thread runs until the
                            // timeout.
                            headersDone[0] = true;
                            lock.notifyAll();
                        }
                    }
                }
            }
        });
        request.connect(url);

        synchronized (lock) {
            try {
                if (!headersDone[0]) {
                    // Waits at most 20 s; an interrupt is swallowed and falls through to the check
                    // below.
                    lock.wait(timeoutMillis);
                }
            } catch (InterruptedException ex) {
            }
        }

        // A missing or zero length after the wait, whether from timeout, cancel or non-video
        // headers, ends in IOException.
        if (!this.contentLengths.containsKey(url) || this.contentLengths.get(url) == 0) {
            throw new IOException();
        }

        return this.contentLengths.get(url);
    }

    public void setPreloadCount(int preloadCount) {
        // Writes the shared static, so the change affects all instances.
        VideoProxyCache.preloadCount = preloadCount;
    }

    private void preloadChunks(String key, int start, int length) throws IOException {

        // The loop starts at 1, so the chunk holding start is never preloaded here. With
        // preloadCount 2 and start 3,000,000 (chunk 1), chunks 2 and 3, at 4,194,304 and
        // 6,291,456, are considered.
        for (int offset = 1; offset < preloadCount + 1; offset++) {
            CacheLog.log("LOG","cache next chip");
            int chunkStart = (chunkIndex(start) + offset) * blockSize;
            // Stops at the first chunk that starts at or past the content length.
            if (chunkStart >= length) break;


            String chunkPath = chunkPath(key, chunkStart);
            if (!FileUtils.exists(chunkPath)) {
                // The class-wide lock, shared with openChunkReader, keeps the lookup and the add
                // together, so two streams cannot both register a task for one chunk path.
                synchronized (VideoProxyCache.class) {
                    DownloadEntry active = DownloadManager.getInstance().getTask(chunkPath);
                    if (active == null) {
                        DownloadEntry task = createDownloadTask(key, chunkPath, chunkStart);
                        DownloadManager.getInstance().addTask(task);
                    }
                }
            }
        }
    }

    private DownloadEntry createDownloadTask(String url, String saveTo, int chunkStart) {
        // Realigns to the chunk start; the range is inclusive, so chunk 2 requests bytes 4,194,304
        // to 6,291,455.
        int blockStart = chunkIndex(chunkStart) * blockSize;
        VideoDownloadTask task = new VideoDownloadTask(config);
        task.configure(url, saveTo, true);
        task.setRange(blockStart, blockStart + blockSize - 1);
        // The task is started before it is registered, so the download is already running when
        // DownloadManager first holds it.
        task.start();
        // The entry is keyed by the chunk file path, which is what getTask looks up.
        return new DownloadEntry(saveTo, task);
    }

    /**
     * Reads a cached chunk file directly. Otherwise it reuses an existing download for the chunk
     * or makes a new one, and returns the download task itself as the reader. Preloading runs on
     * both paths.
     */
    private MediaSource openChunkReader(String key, int start, int contentLength) throws IOException {
        String chunkPath = chunkPath(key, start);
        if (FileUtils.exists(chunkPath)) {
            preloadChunks(key, start, contentLength);
            return new FileChannelSource(chunkPath);
        }

        DownloadEntry task;
        synchronized (VideoProxyCache.class) {
            task = DownloadManager.getInstance().getTask(chunkPath);
            // A finished task whose chunk file is still absent is replaced by a fresh download.
            if (task == null || task.getTask().isDone()) {
                task = createDownloadTask(key, chunkPath, start);
                DownloadManager.getInstance().addTask(task);
            }
        }

        preloadChunks(key, start, contentLength);
        // The returned reader is the download task, not a file, which is why callers close only
        // FileChannelSource readers.
        return (VideoDownloadTask) task.getTask();
    }

    private boolean serveRange(String key, String url, OutputStream outputStream, int start, int end) throws IOException {
        // A start of -1 means no range was requested, so the whole content is sent with a plain
        // header.
        boolean fullRange = (start == -1);
        if (fullRange) {
            start = 0;
        }

        // The key, which is the remote URL, is also the lookup key for the length; an unknown
        // length throws IOException before any header is written.
        int contentLength = fetchContentLength(key);

        if (fullRange) {
            streamWhole(key, outputStream, contentLength);
        } else {
            streamRange(key, outputStream, contentLength, start);
        }

        return true;
    }

    private void streamWhole(String key, OutputStream outputStream, int contentLength) throws IOException {
        // The header carries the full length and a fixed video/mpeg4 type.
        ChmStreamUtil.writeHeader(outputStream, contentLength, "video/mpeg4");

        int av = 0;
        int offset = 0;
        int readBytes = 32 * 1024;
        byte[] buffer = new byte[readBytes];
        MediaSource reader = null;
        // Index of the chunk the current reader serves; -1 forces a reader to open on the first
        // pass.
        int chunkXgot = -1;
        while (offset < contentLength) {
            try {
                int chunkX = chunkIndex(offset);
                // A reader is reopened on crossing into a new chunk or after a read returned -1,
                // so it is taken again from the cache file or from a download.
                if (chunkXgot != chunkX || av == -1) {
                    chunkXgot = chunkX;
                    // Only file readers are closed; download-task readers are left unclosed here.
                    if (reader instanceof FileChannelSource) {
                        reader.close();
                    }
                    reader = openChunkReader(key, offset, contentLength);
                }

                // Reads never cross a chunk boundary: at offset 2,090,000 only 7,152 bytes remain
                // before chunk 1, which is under the 32 KiB cap.
                int blockOffset = offset % blockSize;
                int blockRemaining = blockSize - blockOffset;
                if (blockRemaining > readBytes) {
                    blockRemaining = readBytes;
                }
                if (reader == null) {
                    continue;
                }
                // The read offset is relative to the chunk. A read of 0 bytes leaves offset
                // unchanged, and the loop retries the same read.
                av = reader.read(buffer, blockOffset, blockRemaining);
                if (av > 0) {
                    outputStream.write(buffer, 0, av);
                    offset = offset + av;
                }
            } catch (Exception exception) {
                // Any failure, including a reader whose file never opened, closes the reader and
                // ends the stream early after the header has already gone out.
                if (reader != null)
                    reader.close();
                break;
            }
        }

        if (reader instanceof FileChannelSource) {
            reader.close();
        }
        // Closing the output ends the response, whether after the last byte or after a failure.
        outputStream.close();
    }

    private void streamRange(String key, OutputStream outputStream, int contentLength, int start) throws IOException {
        // The response length runs from start to the end, and the requested end is not used, so
        // start 5,000,000 of 10,000,000 sends 5,000,000 bytes.
        ChmStreamUtil.writeRangeHeader(outputStream, contentLength - start, "video/mpeg4",
                start, contentLength, contentLength);

        int av = 0;
        // Same chunk walk as streamWhole, beginning partway into the chunk that holds start.
        int offset = start;
        int readBytes = 32 * 1024;
        byte[] buffer = new byte[readBytes];
        MediaSource reader = null;
        int chunkXgot = -1;

        while (offset < contentLength) {
            try {

                int chunkX = chunkIndex(offset);
                if (chunkXgot != chunkX || av == -1) {
                    chunkXgot = chunkX;
                    if (reader instanceof FileChannelSource) {
                        reader.close();
                    }
                    reader = openChunkReader(key, offset, contentLength);
                }

                int blockOffset = offset % blockSize;
                int blockRemaining = blockSize - blockOffset;
                if (blockRemaining > readBytes) {
                    blockRemaining = readBytes;
                }
                if (reader == null) {
                    continue;
                }
                av = reader.read(buffer, blockOffset, blockRemaining);
                if (av > 0) {
                    outputStream.write(buffer, 0, av);
                    offset = offset + av;
                }

            } catch (Exception exception) {
                if (reader != null)
                    reader.close();
                break;
            }
        }

        if (reader instanceof FileChannelSource) {
            reader.close();
        }
        outputStream.close();
    }

    @Override
    public boolean serve(OutputStream outputStream, String url, int start, int end) throws IOException {
        Uri uri = Uri.parse(url);
        // The remote video URL arrives in the path query parameter; a missing or empty value gets
        // a not-found response and false.
        String key = uri.getQueryParameter("path");
        if (key == null || key.equals("")) {
            ChmStreamUtil.writeNotFound(outputStream, url);
            return false;
        }

        // Computed before streaming, so a missing cache directory throws IOException before any
        // response bytes are written.
        String path = chunkPath(key, start);
        return serveRange(key, path, outputStream, start, end);
    }

    @Override
    public boolean supportsRange() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    /**
     * Reads one chunk file, with offsets relative to the chunk start.
     */
    public class FileChannelSource implements MediaSource {
        public FileChannel mChannel;

        public FileChannelSource(String path) {
            try {
                // Mode rw creates the file when it is absent; an open failure is only printed,
                // which leaves the channel null.
                mChannel = new RandomAccessFile(path, "rw").getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() {
            try {
                if (mChannel != null) {
                    mChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (mChannel == null) {
                // A null channel makes every read fail, and the stream loop treats that as the end
                // of the stream.
                throw new IOException();
            }
            // length is not applied: bytes land at the buffer's start, up to its size or the
            // file's end, whichever comes first, and -1 is returned at or past the end.
            mChannel.position(offset);
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            return mChannel.read(buf);
        }

    }

    /**
     * Saves the length as decimal text in the length file for the key. Any failure is swallowed,
     * leaving only the in-memory value.
     */
    public void writeContentLength(String key, int length) {

        BufferedWriter writer = null;
        try {
            File lengthFile = CacheDirs.getLengthFile(key);
            writer = new BufferedWriter(new FileWriter(lengthFile));
            writer.write(String.valueOf(length));
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 for a missing, unreadable or non-numeric file, which fetchContentLength treats as
     * an unknown length.
     */
    public int readContentLength(String key) {
        File file = CacheDirs.getLengthFile(key);
        if (file == null || !file.exists()) {
            return 0;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return Integer.parseInt(reader.readLine());
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

}
