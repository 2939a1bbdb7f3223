/*
 * Downloads a video URL into a local file while serving that file to a player as a MediaSource.
 * configure sets the URL and paths, setRange optionally limits the bytes, and start runs an
 * HttpRequest whose events arrive through listener. With useTempFile the bytes go to a ".tmp" file
 * that is renamed to the final path once the range completes. read polls whichever file exists and
 * sleeps while data is missing; the volatile finished and notVideo flags, set by listener
 * callbacks, close or a failed start, tell it when to return end of stream or throw.
 */
package video.download;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import http.HttpEvent;
import http.HttpEventListener;
import http.HttpContext;

import download.task.DownloadTask;

import http.download.HttpRequest;

import video.cache.MediaSource;

import video.cache.FileUtils;

public class VideoDownloadTask implements DownloadTask , MediaSource {

    /**
     * Set when the response content type lacks "video"; read then throws instead of waiting.
     */
    public volatile boolean notVideo;

    public HttpRequest request;
    public HttpContext context;
    public Map<String, String> headers;
    public Map<String, Object> extras;
    /**
     * Written from listener callbacks and close and read by read, possibly on another thread; once
     * true, read returns -1 instead of sleeping when no data comes.
     */
    public volatile boolean finished;
    public FileInputStream inputStream;

    public String url;
    public String filePath;

    public boolean rangeSet;
    public int rangeStart;
    public int rangeEnd;
    public String tempPath;
    public boolean useTempFile;

    public Object lock = new Object();

    public VideoDownloadTask(HttpContext context) {
        this.context = context;
        this.headers = new HashMap<>();
        this.extras = new HashMap<>();
    }

    @Override
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    public Object getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public void start() {
        startRequest();

        if (rangeSet) {
            int start = rangeStart;
            int end = rangeEnd;

            // 已有缓存文件时从其末尾续传，超出范围则删除缓存
            if (useTempFile && FileUtils.exists(tempPath)) {
                // Resumes after the bytes already cached. For example, with rangeStart 100 and a
                // 50-byte temp file, the request resumes at 150. If end is set and 150 is not below
                // it, the temp file is deleted and the request starts again at 100.
                int tempLen = (int) FileUtils.length(tempPath);
                int resumeStart = tempLen + start;

                if (end != 0 && resumeStart >= end) {
                    FileUtils.delete(tempPath);
                } else {
                    start = resumeStart;
                }
            }

            // An end of 0 leaves the range open: start 150 with end 0 gives "bytes=150-", and with
            // end 400 gives "bytes=150-400".
            String Range = "bytes=" + start + "-";
            if (end != 0) {
                Range += end;
            }
            request.addHeader("Range", Range);
        }

        try {
            // Creates the target file before downloading; any failure, including createNewFile
            // returning false, marks the task finished so readers stop waiting.
            File cacheFile = new File(useTempFile ? tempPath : filePath);
            if (!cacheFile.exists()) {
                if (!cacheFile.createNewFile()) {
                    throw new IOException();
                }
            }

            request.setRange(rangeStart, rangeEnd);
            request.download(this.url, useTempFile ? tempPath : filePath);
        } catch (Exception exception) {
            finishTask();
        }
    }

    private void startRequest() {
        // Without a range nothing is resumed, so a leftover temp file is deleted first.
        if (!rangeSet && useTempFile) {
            FileUtils.delete(tempPath);
        }

        if (request != null) {
            request.stop();
            request = null;
        }

        request = new HttpRequest(context);
        request.setListener(listener);
    }

    @Override
    public void pause() {
        if (request != null) {
            request.stop();
        }
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.stop();
            request.release();
        }
    }

    @Override
    public void stopRequest() {
        if (request != null) {
            request.stop();
        }
    }

    @Override
    public boolean isDone() {
        return finished;
    }

    /**
     * Must run before start; with useTempFile the download is written to path plus ".tmp", and
     * path gets the file only after the rename in onRangeComplete.
     */
    public void configure(String url, String path, boolean useTempFile) {
        this.url = url;
        this.filePath = path;
        this.useTempFile = useTempFile;

        if (useTempFile) {
            tempPath = path + ".tmp";
        }
    }

    @Override
    public void setRange(int start, int end) {
        this.rangeSet = true;
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    @Override
    public int read(byte[] buffer, int offset, int size) throws IOException {
        String path = null;
        if (FileUtils.exists(filePath)) {
            path = filePath;
        } else if (FileUtils.exists(tempPath)) {
            path = tempPath;
        }

        int len = 0;
        if (path != null) {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = new FileInputStream(path);
            // When the file holds no more than offset bytes, len stays 0 and the no-data branch
            // below decides the result.
            if (inputStream.available() > offset) {
                long skipLength = inputStream.skip(offset);
                if (skipLength == offset) {
                    len = inputStream.read(buffer, 0, size);
                }
            }

            if (len == -1 && path == filePath) {
                len = -1;
            }
        }

        // No data yet: throw for a non-video response, return -1 once finished, or else sleep one
        // second and return 0 so the caller retries.
        if (len == 0 || len == -1) {
            if (notVideo) {
                throw new IOException("video content-type err");
            }

            if (finished) {
                len = -1;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag, then reports the interruption as an
                    // InterruptedIOException.
                    throw new InterruptedIOException();
                }
            }
        }
        return len;
    }

    @Override
    public void close() {
        if (request != null) {
            request.stop();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        markFinished();
    }

    private void markFinished() {
        this.finished = true;
    }

    private void finishTask() {
        this.finished = true;
    }

    private void onStartEvent() {
    }

    private void onRangeComplete() {
        // With no temp file there is nothing to rename, and the task just ends.
        if (useTempFile && !FileUtils.exists(tempPath)) {
            finishTask(); /* 没找到缓存文件 */
            return;
        }

        if (useTempFile) {
            // After the rename, read finds filePath first and serves the complete file.
            FileUtils.rename(tempPath, filePath);
        }

        markFinished();
    }

    public String getTempPath() {
        return tempPath;
    }

    public HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpEvent sender, int event, Object data) {
            switch (event) {
                case 7:
                    onRangeComplete();
                    break;

                case 10:
                    // The sender can skip the content-type check.
                    if (sender.skipContentTypeCheck()) {
                        return;
                    }

                    // 响应不是视频类型时停止请求
                    HashMap<String, String> map = (HashMap<String, String>) data;
                    // data is used as a header map under the lowercase "content-type" key; a
                    // missing or non-video value stops the request and makes read throw.
                    String contentType = map.get("content-type");
                    if (TextUtils.isEmpty(contentType) || !contentType.contains("video")) {
                        notVideo = true;
                        sender.stop();
                    }
                    break;

                case 8:
                    onStartEvent();
                    break;

                case 0:
                    finishTask();
                    break;

                default:
                    break;
            }
        }
    };
}
