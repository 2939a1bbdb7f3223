/*
 * Represents one cartoon page image. It finds the page's file on disk, downloads it with
 * HttpChannel into a ".tmp" file, checks the byte count against the announced content length, and
 * renames the file into place. The result goes into a shared DownloadState, which must be attached
 * with setState before download runs. Pages order themselves by priority and then by timestamp.
 * readBytes and isWebp read the stored file back.
 */
package app.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import cartoon.CartoonUtil;

import http.HttpEvent;
import http.HttpEventListener;

public class CartoonPage implements Comparable<CartoonPage> {
    public static final int NONE = 0;
    public int pageIndex; // 页码
    public int chapterIndex; // 章节id

    public int priority; //优先级
    public int expectedSize;
    public CartoonPaintHead.CartoonPaintPage paintHead;
    public long timestamp; // 时间戳
    public int sourceType;
    public String cartoonId;
    public String downloadUrl;
    public String tag;

    public DownloadState state;
    public final Object lock = new Object();

    /**
     * When priorities differ the two pages never compare equal, and the sign depends only on
     * CartoonUtil.checkPriority applied to the other page's priority.
     */
    @Override
    public int compareTo(CartoonPage o) {
        // With equal priority it returns 1 when o is newer and -1 when it is older, so newer pages
        // sort ahead of older ones.
        if (o.priority != this.priority)
            return CartoonUtil.checkPriority(o.priority) ? 1 : -1;

        return o.timestamp > this.timestamp ? 1 : o.timestamp < this.timestamp ? -1 : 0;
    }

    public CartoonPage(String url, String cartoonId, int chapterId, int pageId, int sourceType, int priority, String tag) {
        this.cartoonId = cartoonId;
        this.chapterIndex = chapterId;
        this.pageIndex = pageId;
        this.sourceType = sourceType;
        this.priority = priority;
        this.downloadUrl = url;
        this.tag = tag;

        // The creation time acts as the tiebreak in compareTo until refreshTimestamp moves it.
        refreshTimestamp();
    }

    public String getFilePath() {
        return PATH.getPaintPagePath(cartoonId, String.valueOf(chapterIndex), String.valueOf(pageIndex));
    }

    //根据文件头判断是否为 WebP 图片
    public boolean isWebp() {
        // Only the first read, at most 4096 bytes, is inspected. A missing file or an empty read
        // leaves data null, so the result is false.
        byte[] data = null;
        ByteArrayOutputStream os = null;
        InputStream is = null;
        try {
            is = new FileInputStream(this.getFilePath());
            int len;
            byte[] buffer = new byte[4096];
            os = new ByteArrayOutputStream();
            if ((len = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, len);
                data = os.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(os);
            FILE.close(is);
        }

        boolean isWebp = false;
        // The data must be longer than 12 bytes, and bytes 0–3 and 8–11 must match the WebP
        // container signature; bytes 4–7 are not checked.
        if (data != null && data.length > 12 && data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46 && data[8] == 0x57 && data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50) {
            isWebp = true;
        }
        return isWebp;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * When the paint head marks a cartoon line, the head page's file is used instead of this
     * page's own. paintHead must be set or this throws.
     */
    public String getDisplayPath() {
        if (paintHead.paintHead.isCartoonLine())
            return getHeadFilePath();
        return getFilePath();
    }

    /**
     * Reads the whole display file into memory; any error, including a missing file, yields null
     * rather than an exception.
     */
    public byte[] readBytes() {
        byte[] bytes = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = new FileInputStream(this.getDisplayPath());
            int len;
            byte[] buffer = new byte[4096];
            os = new ByteArrayOutputStream();
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, len);
            }
            bytes = os.toByteArray();
        } catch (Throwable e) {
        } finally {
            FILE.close(os);
            FILE.close(is);
        }
        return bytes;
    }

    public String getHeadFilePath() {
        return PATH.getPaintPagePath(this.cartoonId, String.valueOf(this.chapterIndex), String.valueOf(paintHead.headPageIndex));
    }

    public void refreshTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }


    public static class DownloadState {
        public boolean finished;
        public boolean success;

        public void reset() {
            this.finished = this.success = false;
        }

        public void complete() {
            this.finished = true;
            this.success = true;
        }
    }

    public void download() {
        // A partial download never sits at the final path; the file moves there only after it
        // passes the size check.
        final String tmpPath = getFilePath() + ".tmp";
        // An empty URL fails at once, before any channel is created.
        if (TextUtils.isEmpty(downloadUrl)) {
            notifyResult(false);
            return;
        }

        final HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpEvent event, int type, Object arg) {
                switch (type) {
                    case 0:
                        // 失败
                        signalResult(CartoonPage.this, false);
                        break;
                    case 7:
                        // 临时文件下载完成，校验大小后改名
                        if (expectedSize != FILE.getSize(tmpPath)) {
                            FILE.delete(tmpPath);
                            signalResult(CartoonPage.this, false);
                            return;
                        }
                        if (FILE.isExist(tmpPath)) {
                            // The rename target is the display path, which is the head page's file
                            // for a cartoon line.
                            FILE.rename(tmpPath, getDisplayPath());
                        }
                        signalResult(CartoonPage.this, true);
                        break;
                    case 10:
                        // 得到文件大小
                        setExpectedSize(CartoonPage.this, channel.getContentLength());
                        break;
                }
            }
        });
        channel.downloadFile(downloadUrl, tmpPath);
    }

    /**
     * setState must have attached a DownloadState first, since synchronizing on null throws.
     * notify wakes a single thread waiting on that state.
     */
    private void notifyResult(boolean success) {
        synchronized (state) {
            state.finished = true;
            state.success = success;
            state.notify();
        }
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public static int getExpectedSize(CartoonPage page) {
        return page.expectedSize;
    }

    public static int setExpectedSize(CartoonPage page, int size) {
        page.expectedSize = size;
        return size;
    }

    /**
     * Static bridge the listener uses to reach the private notifyResult.
     */
    public static void signalResult(CartoonPage page, boolean success) {
        page.notifyResult(success);
    }
}
