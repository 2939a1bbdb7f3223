/*
 * Loads comic page bitmaps on a single background worker and reports fee-chapter results through
 * APP.sendMessage. createTask builds a CartoonPage, and submitTask either answers it from the
 * bitmap cache or records it in mPendingTasks, keyed by file path, and queues it. PageWorkThread
 * takes one task at a time. A cached bitmap is sent at once, a chapter file on disk goes through
 * openAndDecode, and otherwise the page is downloaded while the worker waits on the static
 * sPauseLock, then decodeOnline runs. Both decode paths get a status from a cartcore object cached
 * per chapter key, and a CartoonDrmHelper lock state decides whether to decode, retry with a fresh
 * token or report failure. release sets mQuit, queues a blank page and wakes both static locks so
 * the worker can return.
 */
package cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vellelor.cata.akmh.R;
import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import imagecache.BitmapCache;

import app.cartoon.download.CartoonPage;

import drm.BookDirUtil;

import common.StringUtil;
import app.util.BitmapUtil;

public class CartoonPageLoader {
    /**
     * These states are read only by handleNetworkState's default branch; setPaused(true) stores
     * STATE_RUNNING and setPaused(false) stores STATE_PAUSED.
     */
    public static final int STATE_IDLE = 0x0000;
    public static final int STATE_RUNNING = 0x0001;
    public static final int STATE_PAUSED = 0x0002;
    /**
     * A PriorityBlockingQueue built without a comparator, so take returns pages by CartoonPage's
     * natural ordering rather than by insertion order.
     */
    public final PriorityBlockingQueue<CartoonPage> mTaskQueue;
    /**
     * Holds each queued or in-progress page under its file path, so a path is queued at most once
     * until the worker's finally block removes it; writers synchronize on the map itself.
     */
    public final LinkedHashMap<String, CartoonPage> mPendingTasks;
    public final PageWorkThread mPageWorkThread;
    /**
     * Static, so every loader instance shares it; the worker waits on its monitor for a download
     * to finish, and its success field also serves as the flag behind isPaused and setPaused.
     */
    public static final CartoonPage.DownloadState sPauseLock = new CartoonPage.DownloadState();
    /**
     * Static lock handed to CartoonDrmHelper in decodeOnline; its state, code, errorStr and status
     * are read back after the status switch.
     */
    public static final CartoonDrmHelper.DrmLock sSyncLock = new CartoonDrmHelper.DrmLock();

    /**
     * Decoded bitmaps are stored here under the page file path, and both submitTask and the worker
     * look there before doing any work.
     */
    public BitmapCache mBitmapCache = VolleyLoader.getInstance().getImageLoader().getImageCache();
    /**
     * Set only by release; the worker checks it at the top of the loop and after every blocking
     * wait.
     */
    public boolean mQuit;
    public int mState = STATE_IDLE;
    public DispatchThread mDispatchThread;

    /**
     * The worker is started last, after mTaskQueue and mPendingTasks are assigned, because its run
     * loop takes from the queue and its finally block touches the map.
     */
    public CartoonPageLoader() {
        mDispatchThread = new DispatchThread();
        mDispatchThread.start();

        mTaskQueue = new PriorityBlockingQueue<CartoonPage>();
        mPendingTasks = new LinkedHashMap<String, CartoonPage>();
        mPageWorkThread = new PageWorkThread();
        mPageWorkThread.start();
    }

    /**
     * The page's paintHead is attached before submission because both decode paths read
     * page.paintHead for isCartoonLine and the region rectangle; the task is returned even when
     * submitTask answered it straight from the cache.
     */
    public CartoonPage createTask(CartoonPaintHead.CartoonPaintPage page,
                                  String localPath, int type) {
        CartoonPage task = new CartoonPage(page.cartoonId,
                localPath, page.paintHead.mChapID, page.pageIndex,
                page.sourceType, type, page.tag);
        task.paintHead = page;
        submitTask(task);
        return task;
    }

    /**
     * mAttempts is zeroed for each task in run and raised once per decode call, which limits the
     * state 2/3 token retries.
     */
    public class PageWorkThread extends Thread {
        public int mAttempts;

        public PageWorkThread() {
            super("---Cartoon PageWork Thread");
        }

        /**
         * Decodes a page from the chapter file already on disk: the cartcore for the non-online
         * key is created once with a token from BookDirUtil and reused for later pages of that
         * chapter, then the book is opened if needed and the page bytes are read and decoded.
         */
        private void openAndDecode(CartoonPage page) {
            String key = CartoonBook.CartCoreCache.buildCartKey(page.cartoonId,
                    page.chapterIndex, false);
            cartcore m = CartoonBook.CartCoreCache.getCart(key);
            if (m == null) {
                m = new cartcore(PATH.getPaintPath(page.cartoonId,
                        String.valueOf(page.chapterIndex)));
                CartoonBook.CartCoreCache.putCart(key, m);
                String token = BookDirUtil.getToken(Integer.parseInt(page.cartoonId),
                        page.chapterIndex);
                m.setToken(token);
            }
            // Init
            CartoonDownloadResult result = new CartoonDownloadResult(
                    page.cartoonId, page.chapterIndex, page.pageIndex);
            {
                // Worked bound: run sets mAttempts to 0, the first call raises it to 1, a state
                // 2/3 retry raises it to 2, and a second retry sees 2 > 1, reports failure for fee
                // chapters and returns, so a page is opened at most twice.
                if (mAttempts > 1) {
                    if (CartoonUtil.isFeeChapter(page.priority)) {
                        APP.sendMessage(910016, result);
                    }
                    return;
                }
                mAttempts++;
                // Open Book
                if (!m.isTokenStatus()) {
                    int status = m.openBook();
                    // A fresh lock is used per call; statuses 408 and 0 set its state directly,
                    // 405 to 407 leave it to CartoonDrmHelper, and any other status leaves the
                    // state the new lock starts with.
                    CartoonDrmHelper.DrmLock lock = new CartoonDrmHelper.DrmLock();
                    switch (status) {
                        case 405:
                            CartoonDrmHelper drm = new CartoonDrmHelper(
                                    page.cartoonId, page.chapterIndex, false, lock);
                            drm.requestUnlock();
                            break;
                        case 406:
                            CartoonDrmHelper ds = new CartoonDrmHelper(
                                    page.cartoonId, page.chapterIndex, false, lock);
                            ds.requestRecharge();
                            break;
                        case 407:
                            CartoonDrmHelper dy = new CartoonDrmHelper(
                                    page.cartoonId, page.chapterIndex, true, lock);
                            dy.requestUnlock();
                            break;
                        case 408:
                            lock.state = 5;
                            break;
                        case 0:
                            lock.state = 1;
                            break;
                        default:
                            break;
                    }
                    // The lock's code, error text and status are copied before the state switch,
                    // so the state 4 branch can pass them to sendDrmStatus.
                    result.mCode = lock.code;
                    result.mErrorStr = lock.errorStr;
                    result.mStatus = lock.status;
                    switch (lock.state) {
                        case 1:
                            m.setTokenStatus(true);
                            break;
                        case 2:
                        case 3:
                            // States 2 and 3 reload the token and retry by recursion; the return
                            // keeps this frame from decoding with the old token.
                            String token = BookDirUtil.getToken(Integer.parseInt(page.cartoonId),
                                    page.chapterIndex);
                            m.setToken(token);
                            openAndDecode(page);
                            return;
                        case 4:
                            sendDrmStatus(page.chapterIndex, result, lock.extra);
                            if (CartoonUtil.isFeeChapter(page.priority)) {
                                APP.sendMessage(910016, result);
                            }
                            break;
                        case 5:
                            if (CartoonUtil.isFeeChapter(page.priority)) {
                                APP.sendMessage(910016, result);
                            }
                            break;
                    }
                }
                // Not an else branch: it also runs in the same call when state 1 has just set the
                // token status, while states 4 and 5 leave it unset and nothing is decoded.
                if (m.isTokenStatus()) {
                    int length = 0;
                    // A sourceType of 0 gives a 512000-byte buffer; any other value is used as the
                    // size itself, for example 300000 gives a 300000-byte buffer.
                    int bufferSize = page.sourceType == 0 ? 512000 : page.sourceType;
                    byte[] bufs = new byte[bufferSize];
                    Bitmap bitmap;
                    // Locking on cartcore.class serializes data reads and decodes across every
                    // cartcore instance, not just this chapter's.
                    synchronized (cartcore.class) {
                        // Line-style pages read their data by regionIndex and crop it with
                        // decodeRegion; other pages read by pageIndex and decode the whole image.
                        if (page.paintHead.paintHead.isCartoonLine()) {
                            length = m.getImageData(page.paintHead.regionIndex, bufferSize, bufs);
                            bitmap = decodeRegion(page, bufs, 0, length, page.tag);
                        } else {
                            length = m.getImageData(page.pageIndex, bufferSize, bufs);
                            bitmap = decodeBitmap(bufs, 0, length,page.tag);
                        }
                    }
                    // saveBitmap skips invalid bitmaps, so a failed decode is not cached, and
                    // sendResult is reached only for fee chapters.
                    saveBitmap(page.getFilePath(), bitmap);
                    if (CartoonUtil.isFeeChapter(page.priority)) {
                        result.mBitmap = bitmap;
                        sendResult(page, result);
                    }
                }
            }
        }

        /**
         * Decodes downloaded bytes: the cartcore for the online key gets a fresh token on every
         * call, decodeOnlinePage returns the status, and the shared sSyncLock carries the outcome,
         * under the same two-attempt limit as openAndDecode.
         */
        private void decodeOnline(CartoonPage page, byte[] bytes) {
            LOG.I("LOG", "onPageFinish:" + page.pageIndex + " FeeType:" + page.priority);
            // Init
            CartoonDownloadResult result = new CartoonDownloadResult(
                    page.cartoonId, page.chapterIndex, page.pageIndex);
            if (mAttempts > 1) {
                if (CartoonUtil.isFeeChapter(page.priority)) {
                    APP.sendMessage(910016, result);
                }
                return;
            }
            mAttempts++;

            // Open Book
            cartcore m = CartoonBook.CartCoreCache.getCart(CartoonBook.CartCoreCache.buildCartKey(page.cartoonId,
                    page.chapterIndex, true));
            if (m == null) {
                m = new cartcore(PATH.getPaintPath(String.valueOf(page.cartoonId),
                        String.valueOf(page.chapterIndex)));
                CartoonBook.CartCoreCache.putCart(CartoonBook.CartCoreCache.buildCartKey(page.cartoonId,
                        page.chapterIndex, true), m);
            }
            String token = BookDirUtil.getToken(Integer.parseInt(page.cartoonId),
                    page.chapterIndex);
            m.setToken(token);
            try {
                String path = page.getFilePath();
                int status = m.decodeOnlinePage(Integer.parseInt(page.cartoonId),
                        page.chapterIndex, bytes);
                // update lock
                getSyncLock().wake();
                switch (status) {
                    case 405:
                        CartoonDrmHelper drm = new CartoonDrmHelper(
                                page.cartoonId, page.chapterIndex, false, getSyncLock());
                        drm.requestUnlock();
                        break;
                    case 406:
                        CartoonDrmHelper ds = new CartoonDrmHelper(
                                page.cartoonId, page.chapterIndex, false, getSyncLock());
                        ds.requestRecharge();
                        break;
                    case 407:
                        CartoonDrmHelper dy = new CartoonDrmHelper(
                                page.cartoonId, page.chapterIndex, true, getSyncLock());
                        dy.requestUnlock();
                        break;
                    case 408:
                        getSyncLock().state = 5;
                        break;
                    case 0:
                        getSyncLock().state = 1;
                        break;
                    default:
                        break;
                }
                result.mCode = getSyncLock().code;
                result.mErrorStr = getSyncLock().errorStr;
                result.mStatus = getSyncLock().status;
                switch (getSyncLock().state) {
                    case 1:
                        m.setTokenStatus(true);
                        Bitmap bitmap;
                        // The downloaded buffer is decoded in full, from offset 0 to bytes.length.
                        if (page.paintHead.paintHead.isCartoonLine()) {
                            bitmap = decodeRegion(page, bytes, 0, bytes.length, page.tag);
                        } else {
                            bitmap = decodeBitmap(bytes, 0, bytes.length, page.tag);
                        }
                        saveBitmap(page.getFilePath(), bitmap);
                        result.mBitmap = bitmap;
                        sendResult(page, result);
                        break;
                    case 4:
                        sendDrmStatus(page.chapterIndex, result, getSyncLock().extra);
                        if (CartoonUtil.isFeeChapter(page.priority)) {
                            APP.sendMessage(910016, result);
                        }
                        break;
                    case 2:
                    case 3:
                        // Retries with the token read at the top; mAttempts stops the recursion
                        // after the second pass.
                        m.setToken(token);
                        decodeOnline(page, bytes);
                        break;
                    case 5:
                        if (CartoonUtil.isFeeChapter(page.priority)) {
                            APP.sendMessage(910016, result);
                        }
                        break;
                }
            } catch (Exception error) {
                if (CartoonUtil.isFeeChapter(page.priority)) {
                    APP.sendMessage(910016, result);
                }
                LOG.e(error);
            }
        }

        /**
         * Sends message 910016 without a bitmap, and only for fee chapters.
         */
        private void sendFeeMessage(CartoonPage task) {
            if (CartoonUtil.isFeeChapter(task.priority)) {
                APP.sendMessage(910016, new CartoonDownloadResult(task.cartoonId,
                        task.chapterIndex, task.pageIndex));
            }
        }

        /**
         * Message 910015 carries a decoded bitmap; pages that are not fee chapters are only cached
         * and get no message.
         */
        private void sendResult(CartoonPage task, CartoonDownloadResult result) {
            if (!CartoonUtil.isFeeChapter(task.priority)) {
                return;
            }
            APP.sendMessage(910015, result);
        }

        /**
         * Used on a cache hit in run, wrapping the cached bitmap in a new result so it takes the
         * same 910015 message as a fresh decode.
         */
        private void sendBitmapResult(CartoonPage task, Bitmap bitmap) {
            if (!CartoonUtil.isFeeChapter(task.priority)) {
                return;
            }
            CartoonDownloadResult result = new CartoonDownloadResult(
                    task.cartoonId, task.chapterIndex, task.pageIndex);
            result.mBitmap = bitmap;
            APP.sendMessage(910015, result);
        }

        @Override
        public void run() {
            CartoonPage task = null;
            while (true) {
                try {
                    if (mQuit) {
                        return;
                    }
                    // Blocks until a task is queued; the blank page queued by release is what ends
                    // this wait on shutdown.
                    task = mTaskQueue.take();

                    // release() queues an empty page to wake this thread up
                    if (task != null && StringUtil.isBlank(task.cartoonId) && task.chapterIndex == 0) {
                        if (mQuit) {
                            return;
                        }
                        continue;
                    }
                    // The shared pause lock and the retry counter are cleared per task before any
                    // cache, disk or network step.
                    getPauseLock().reset();
                    mAttempts = 0;
                    String path = task.getFilePath();
                    Bitmap bitmap = mBitmapCache.get(path);
                    if (BitmapUtil.isInvalid(bitmap)) {
                        bitmap = mBitmapCache.get(path);
                    }
                    // On a cache hit the result is sent and the finally block still removes the
                    // pending entry.
                    if (!BitmapUtil.isInvalid(bitmap)) {
                        LOG.I("LOG", "onPageFinish Cache:" + path);
                        sendBitmapResult(task, bitmap);
                        continue;
                    }
                    // Read & Decode
                    if (FILE.isExist(PATH.getPaintPath(task.cartoonId, String.valueOf(task.chapterIndex)))) {
                        openAndDecode(task);
                        continue;
                    }
                    // request
                    if (!FILE.isExist(task.getDisplayPath())) {
                        // handleNetStatus
                        handleNetworkState();
                        if (!isPaused()) {
                            sendFeeMessage(task);
                            continue;
                        }

                        if (mQuit) {
                            return;
                        }
                        // The lock is reset again and attached to the task so the download reports
                        // completion into it.
                        getPauseLock().reset();
                        task.setState(getPauseLock());
                        task.download();
                    } else {
                        // A display file already on disk marks the lock complete, so the task goes
                        // on to decodeOnline with the bytes task.readBytes returns.
                        getPauseLock().complete();
                    }
                    // Wait only when the download has not finished, and under the lock's own
                    // monitor. The download's completion or release() ends the wait.
                    // A display file already on disk marked the lock complete, so no wait happens.
                    synchronized (getPauseLock()) {
                        while (!getPauseLock().finished && !mQuit) {
                            getPauseLock().wait();
                        }
                    }
                    if (mQuit) {
                        return;
                    }
                    // A finished download decodes online only when the lock recorded success;
                    // otherwise fee chapters get a failure message.
                    if (getPauseLock().success) {
                        mDispatchThread.enqueue(
                                new DispatchThread.DispatchTask());
                        decodeOnline(task, task.readBytes());
                    } else {
                        sendFeeMessage(task);
                    }
                } catch (InterruptedException e) {
                    if (mQuit) {
                        return;
                    }
                } finally {
                    if (task != null) {
                        removePending(task.getFilePath());
                    }
                }
            }
        }

        /**
         * Decodes only the rectangle from x 0 to rectRight and from rectTop to rectBottom; an
         * Exception is logged, any other Throwable triggers onLowMemory on the image loader, both
         * return null, and the decoder is recycled in every case.
         */
        private final Bitmap decodeRegion(CartoonPage page,
                                          byte[] buf, int offset, int length,String s) {
            Bitmap width = null;
            BitmapRegionDecoder decoder = null;
            try {
                decoder = BitmapRegionDecoder.newInstance(buf, 0, length, false);
                width = decoder.decodeRegion(new Rect(0, page.paintHead.rectTop,
                        page.paintHead.rectRight, page.paintHead.rectBottom), null);
            } catch (Exception error) {
                LOG.e(error);
            } catch (Throwable er) {
                if (VolleyLoader.getInstance().getImageLoader() != null) {
                    VolleyLoader.getInstance().getImageLoader().onLowMemory();
                }
            } finally {
                if (decoder != null && !decoder.isRecycled()) {
                    decoder.recycle();
                }
            }
            return width;
        }

        /**
         * A length of 0, for example when getImageData returned no data, gives null without
         * decoding.
         */
        private final Bitmap decodeBitmap(byte[] buf, int offset, int length,String s) {
            if (length == 0) {
                return null;
            }
            Bitmap result = null;
            try {
                // WebP data is decoded natively: webPGetInfo fills the one-element width and
                // height arrays, the image is decoded into a new RGB_565 bitmap, and if that fails
                // the bitmap is recycled and an RGBA pixel array is decoded and copied into a new
                // RGB_565 bitmap instead.
                if (isWebp(buf)) {
                    int width[] = new int[1];
                    int height[] = new int[1];
                    libwebpJNI.webPGetInfo(buf, (long) length, width, height);
                    result = Bitmap.createBitmap(width[0], height[0],
                            Bitmap.Config.RGB_565);
                    boolean flag1 = libwebpJNI.webPDecodeRGB565ToBitmap(buf, (long) length,
                            width, height, result);
                    boolean flag2 = flag1;
                    if (!flag2) {
                        if (!BitmapUtil.isInvalid(result))
                            result.recycle();
                        int data[] = libwebpJNI.webPDecodeRGBA(buf, (long) length, width, height);
                        if (data != null && data.length > 0) {
                            result = Bitmap.createBitmap(data, width[0], height[0], Bitmap.Config.RGB_565);
                        }
                    }
                } else {
                    // Non-WebP data goes through BitmapFactory with the options CartoonUtil
                    // supplies.
                    result = BitmapFactory.decodeByteArray(buf, offset,
                            length, CartoonUtil.getDecodeOptions());
                }
                boolean flag = ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger;

            } catch (OutOfMemoryError memoryError) {
                final Activity activity = APP.getCurrActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
                            activity.finish();
                        }
                    });
                }
            } catch (Throwable error) {
                LOG.e(error);
            }
            return result;
        }
    }

    /**
     * Invalid bitmaps and empty paths are ignored; the put is synchronized on the cache object.
     */
    private void saveBitmap(String path, Bitmap bitmap) {
        synchronized (mBitmapCache) {
            if (BitmapUtil.isInvalid(bitmap) || StringUtil.isEmpty(path)) {
                return;
            }
            mBitmapCache.put(path, bitmap);
        }
    }

    /**
     * An existing entry is kept, so the first CartoonPage queued for a path stays the one whose
     * priority submitTask may later raise.
     */
    private void addPending(CartoonPage page) {
        String keyPath = page == null ? "" : page.getFilePath();
        synchronized (mPendingTasks) {
            if (!mPendingTasks.containsKey(keyPath)) {
                mPendingTasks.put(keyPath, page);
            }
        }
    }

    /**
     * Example: a page already pending at a lower priority that is resubmitted as a fee chapter
     * gets its priority and timestamp updated in place and is not queued a second time.
     */
    private void submitTask(CartoonPage task) {
        String path = task == null ? "" : task.getFilePath();
        if (task == null) {
            return;
        }
        CartoonPage other;
        Bitmap bitmap = mBitmapCache.get(path);
        if (BitmapUtil.isInvalid(bitmap)) {
            bitmap = mBitmapCache.get(path);
        }
        // A valid cached bitmap answers the request at once, with a message only for fee chapters,
        // and nothing is queued.
        if (!BitmapUtil.isInvalid(bitmap)) {
            if (CartoonUtil.isFeeChapter(task.priority)) {
                CartoonDownloadResult result = new CartoonDownloadResult(
                        task.cartoonId, task.chapterIndex, task.pageIndex);
                result.mBitmap = bitmap;
                APP.sendMessage(910015, result);
            }
            return;
        }
        if (mPendingTasks.containsKey(path)) {
            other = mPendingTasks.get(path);
            if (other != null && other.priority != task.priority && CartoonUtil.isFeeChapter(task.priority)) {
                other.setPriority(task.priority);
                other.refreshTimestamp();
            }
        } else {
            addPending(task);
            mTaskQueue.add(task);
        }
    }

    private void removePending(String tag) {
        synchronized (mPendingTasks) {
            mPendingTasks.remove(tag);
        }
    }

    /**
     * Both collections are cleared under the map's lock; a task the worker has already taken still
     * runs to the end.
     */
    public void clearAll() {
        synchronized (mPendingTasks) {
            mPendingTasks.clear();
            mTaskQueue.clear();
        }
    }

    private boolean isWebp(byte[] buf) {
        return buf != null && buf.length > 12 && buf[0] == 'R' && buf[1] == 'I'
                && buf[2] == 'F' && buf[3] == 'F' && buf[8] == 'W'
                && buf[9] == 'E' && buf[10] == 'B' && buf[11] == 'P';
    }

    /**
     * Posts only when the result code is 20708: message 0x19c goes to the current handler with the
     * chapter index in arg1, the lock's extra value in arg2, the error text as obj and the status
     * under KEY_DRM_STATUS; with no handler it is dropped.
     */
    private void sendDrmStatus(int tag, CartoonDownloadResult result, int flag) {
        if (20708 == result.mCode) {
            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 0x19c;
                msg.arg1 = tag;
                msg.arg2 = flag;
                msg.obj = result.mErrorStr;
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_DRM_STATUS", result.mStatus);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Only STATE_PAUSED goes back to idle; the other states are left as they are.
     */
    public final void resetPausedState() {
        if (mState == CartoonPageLoader.STATE_PAUSED) {
            resetState();
        }
    }

    public final void resetState() {
        mState = CartoonPageLoader.STATE_IDLE;
    }

    /**
     * Sets the shared lock's success flag for the worker, which reads it through isPaused; holding
     * sPauseLock's monitor is what allows the wait below.
     */
    public final void handleNetworkState() {
        // Handle Network
        synchronized (sPauseLock) {
            int networkType = Device.getNetworkType();
            // Network type 3 completes the lock and -1 resets it; any other type is decided by
            // mState.
            switch (networkType) {
                case 3:
                    getPauseLock().complete();
                    break;
                case -1:
                    getPauseLock().reset();
                    break;
                default:
                    if (mState == CartoonPageLoader.STATE_RUNNING) {
                        getPauseLock().complete();
                    } else if (mState == CartoonPageLoader.STATE_PAUSED) {
                        getPauseLock().reset();
                    } else if (mState == CartoonPageLoader.STATE_IDLE) {
                        // In the idle state, while CartoonHelper reports waiting for network,
                        // success is cleared, message 910025 is posted after 1000 ms and this
                        // thread waits; with no handler the lock is reset instead.
                        if (CartoonHelper.isWaitForNetwork()) {
                            getPauseLock().success = false;
                            try {
                                Handler handler = APP.getCurrHandler();
                                if (handler != null) {
                                    handler.sendEmptyMessageDelayed(910025, 1000);
                                    // Waiting releases the monitor until setPaused's notify or
                                    // release's notifyAll wakes this thread.
                                    getPauseLock().wait();
                                } else {
                                    getPauseLock().reset();
                                }
                            } catch (InterruptedException error) {
                                LOG.e(error);
                            }
                        } else {
                            getPauseLock().complete();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the shared lock's success flag; run only starts a download when it is true.
     */
    public static final boolean isPaused() {
        return getPauseLock().success;
    }

    public static CartoonPage.DownloadState getPauseLock() {
        return sPauseLock;
    }

    public static CartoonDrmHelper.DrmLock getSyncLock() {
        return sSyncLock;
    }

    /**
     * mQuit is set first so every woken wait sees it: the blank page wakes take, and notifyAll on
     * both locks wakes the download wait and handleNetworkState; any exception is swallowed.
     */
    public void release() {
        mQuit = true;
        try {
            submitTask(new CartoonPage("", "", 0, 0, 0, 0, ""));
            synchronized (sPauseLock) {
                sPauseLock.reset();
                sPauseLock.notifyAll();
            }
            synchronized (sSyncLock) {
                sSyncLock.wake();
                sSyncLock.notifyAll();
            }
            synchronized (mPendingTasks) {
                mPendingTasks.clear();
            }
            if (mDispatchThread != null) {
                mDispatchThread.quit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the flag in the lock's success field, maps it to a state and wakes one thread waiting
     * on the lock, such as handleNetworkState.
     */
    public final void setPaused(boolean paused) {
        synchronized (sPauseLock) {
            sPauseLock.success = paused;
            if (paused) {
                mState = STATE_RUNNING;
            } else {
                mState = STATE_PAUSED;
            }
            sPauseLock.notify();
        }
    }

    /* What the reader asks of the loader (map G (d)), minimal: its threads run from construction. */

    /** Starts taking tasks, as a new loader does. */
    public void start() {
        // Idle means the next handleNetworkState on a network type other than 3 or -1 takes the
        // wait-for-network branch.
        mState = STATE_IDLE;
    }

    /** Forgets the queued and pending pages, so that a page asked again is loaded again. */
    public void reset() {
        // The bitmap cache is not cleared, so a page already decoded is still answered from the
        // cache when submitted again.
        clearAll();
    }
}
