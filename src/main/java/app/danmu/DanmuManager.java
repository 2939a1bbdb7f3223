/*
 * Lays out, feeds and drives up to six horizontal lanes of scrolling danmu (comment overlays) for
 * a cartoon reading page. The constructor builds the lanes, and layout() stacks them in the view
 * and drops any that do not fit. loadDanmuCounts() and loadDanmus() request data through
 * DanmuLoader, reading a cache first and choosing the cache mode from how recently the page or
 * chapter was fetched. Parsed items are routed to lanes by their arc. sendDanmu() posts a new one
 * and adds it to its lane. danmuCount gates start() and stop(), and pause(), resume() and the
 * other control methods fan out to every lane in index order.
 */
package app.danmu;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import danmuapi.DanmuLoader;

import danmuutil.DanmuLayoutUtil;

import netstate.NetworkChecker;

import http.HttpEvent;
import http.HttpEventListener;
import http.DanmuCacheChecker;

public class DanmuManager {
    /**
     * Set to the full size of the last list passed to addDanmus, including items filtered out
     * there, and incremented by each successful send; start() and stop() do nothing while it is
     * zero.
     */
    public int danmuCount;
    /**
     * Only pause() reads this flag, to skip repeated pauses; resume() and stop() clear it.
     */
    public boolean paused;

    /**
     * Even lane indexes get 4000 and odd ones 6000, so lanes 0, 2 and 4 share one value and lanes
     * 1, 3 and 5 the other.
     */
    private long getDelay(int index) {
        long delay = (index % 2 == 0) ? 4 * 1000 : 6 * 1000;
        return delay;
    }
    public List<DanmuLane> lanes;
    public int viewWidth;
    /**
     * Holds Integer.MAX_VALUE until the first layout() call sets it to the top edge passed in.
     */
    public int maxY = Integer.MAX_VALUE;
    public View view;
    public int[] laneDelays;
    public DanmuLoader danmuLoader;
    public HttpChannel danmuRequest;


    public DanmuManager() {
        this(null);
    }

    public DanmuManager(View view) {
        this.view = view;
        danmuLoader = new DanmuLoader();
        lanes = new ArrayList();
        laneDelays = DanmuLayoutUtil.createDelayLevels(6);

        // each lane starts after its delay level times 500 ms
        for (int i = 0; i < 6; i++) {
            // The cast to long happens before the multiply, so a level of 3 becomes 1500 ms with
            // no int arithmetic.
            DanmuLane danmuLane = new DanmuLane(this.view, getDelay(i), (long)laneDelays[i] * 500l);
            lanes.add(danmuLane);
        }
    }

    /**
     * Cancels only the channel stored by the last sendDanmu call; count and list loads do not
     * store their channels here.
     */
    public void cancelLoad() {
        if (danmuRequest != null) {
            danmuRequest.cancel();
        }
    }


    private boolean hasDanmu() {
        return danmuCount > 0;
    }

    /**
     * Lanes are updated only when the view reference actually changes.
     */
    public void setView (View view) {
        if (this.view != view) {
            this.view = view;
            for (int i = 0;i < lanes.size(); i++) {
                lanes.get(i).setView(this.view);
            }
        }
    }

    public void loadDanmuCounts(final CartoonPaintPage page) {
        if (page == null || page.paintHead == null) {
            return;
        }
        // If the chapter counts are older than five minutes, the cache is read and then the
        // network; otherwise only the cache is used.
        boolean needCache = DanmuLayoutUtil.isExpired(page.paintHead.mFetchChapterDanmuInfoTime, 5 * 60000);
        HttpChannel.CacheMode cacheMode = needCache ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE;
        danmuLoader.requestDanmuCounts(page.paintHead.mBookId, page.paintHead.mChapID, cacheMode.getRequstType(), new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                switch (eventType) {
                    case 5:
                        HashMap<Integer, HashMap<Integer, Integer>> danmuNums = danmuLoader.parseDanmuCounts(String.valueOf(data));
                        if (danmuNums != null) {
                            // A fresh map replaces the old one instead of being cleared in place.
                            // A response without this chapter leaves an empty map.
                            page.paintHead.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>();
                            if (danmuNums.get(page.paintHead.mChapID) != null) {
                                page.paintHead.mChapteDanmuCounts.putAll(danmuNums.get(page.paintHead.mChapID));
                            }
                            page.paintHead.mFetchChapterDanmuInfoTime = System.currentTimeMillis();
                            APP.sendEmptyMessage(920015);
                        }
                        break;
                }
            }
        }, new DanmuCacheChecker() {
            @Override
            public boolean isCacheAvailable(String key) {
                HashMap<Integer, HashMap<Integer, Integer>> danmuNums = danmuLoader.parseDanmuCounts(String.valueOf(key));
                // Cached counts are applied only after an earlier fetch or while offline, and the
                // network is skipped only when they are applied.
                boolean apply = danmuNums != null && (page.paintHead.mFetchChapterDanmuInfoTime != 0 || NetworkChecker.isOffline());
                if (apply) {
                    page.paintHead.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>();
                    if (danmuNums.get(page.paintHead.mChapID) != null) {
                        page.paintHead.mChapteDanmuCounts.putAll(danmuNums.get(page.paintHead.mChapID));
                    }
                    APP.sendEmptyMessage(920015);
                }
                return apply; // 有缓存，不走网络
            }
        });

    }


    public void loadDanmus(final CartoonPaintPage page) {
        if (page == null || page.paintHead == null) {
            return;
        }
        // Same five-minute rule as the counts, but keyed on the page's own fetch time.
        boolean needCache = DanmuLayoutUtil.isExpired(page.danmuFetchTime, 5 * 60000);
        HttpChannel.CacheMode cacheMode = needCache ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE;
        danmuLoader.requestDanmus(page.paintHead.mBookId, page.paintHead.mChapID, page.pageIndex, cacheMode.getRequstType(), new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                switch (eventType) {
                    case 5:
                        ArrayList<Danmu> danmus = danmuLoader.parseDanmus(String.valueOf(data));
                        addDanmus(danmus, page.paintHead.mBookId, page.paintHead.mChapID, page.pageIndex, false);
                        page.danmuFetchTime  = System.currentTimeMillis();
                        break;
                }
            }
        }, new DanmuCacheChecker() {
            @Override
            public boolean isCacheAvailable(String key) {
                // A page that has never been fetched ignores the cache while online, so its first
                // load always goes to the network.
                if (page.danmuFetchTime == 0 && !NetworkChecker.isOffline()) {
                    return false;
                }
                ArrayList<Danmu> danmus = danmuLoader.parseDanmus(String.valueOf(key));
                addDanmus(danmus, page.paintHead.mBookId, page.paintHead.mChapID, page.pageIndex, true);
                // Cached items are added even when the list is empty or null. That resets
                // danmuCount to zero and pauses the lanes, yet the network is still used.
                return danmus != null && danmus.size() > 0;
            }
        });
    }

    /**
     * Keeps only items whose book, chapter and page strings match the request; the cache flag does
     * not change this path.
     */
    private void addDanmus(ArrayList<Danmu> danmus, String bookId, int chapterID, int bookPage, boolean cache) {
        danmuCount = danmus == null ? 0 : danmus.size();

        for (int i = 0; i < danmuCount; i++) {
            Danmu danmu = danmus.get(i);
            if (danmu != null && bookId.equals(danmu.bookId) && String.valueOf(chapterID).equals(danmu.chapterId) &&
                    String.valueOf(bookPage).equals(danmu.bookPage)) {
                // Arcs outside 0..5 are dropped. The modulo below therefore only matters after
                // layout() has removed lanes: arc 5 with four lanes left goes to lane 1.
                if (danmu.arc < 0 || danmu.arc >= 6) {
                    continue;
                }
                danmu.formatContent();
                int realArc = danmu.arc;
                if (lanes.size() == 0) {
                    LOG.E("mDanmuPath", " mdanmuPath size = 0");
                    continue;
                }
                if (realArc >= lanes.size()) {
                    realArc = danmu.arc % lanes.size();
                }
                if (lanes.get(realArc) != null) {
                    lanes.get(realArc).addDanmu(danmu);
                }
            }

        }

        // With danmus, the lanes are restarted through stop(), which calls restart on each lane;
        // with none, they are paused.
        if (danmuCount > 0) {
            APP.sendEmptyMessage(920015);
            stop();
        } else {
            pause();
        }


    }

    public int getMaxY() {
        return maxY;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Lanes draw in index order, so a lower lane is painted under a higher one where they overlap.
     */
    public void draw(Canvas c) {

        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).draw(c);
        }
    }

    public void sendDanmu(String msg, CartoonPaintPage page) {
        if (page == null || page.paintHead == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The dialog is hidden only when the listener receives event type 0.
        APP.showProgressDialog(APP.getString(R.string.launch_danmu));
        danmuRequest = danmuLoader.postDanmu(msg, page.paintHead.mBookId, page.paintHead.mChapID, page.pageIndex, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        APP.hideProgressDialog();
                        break;

                    case 5:
                        Danmu danmu = danmuLoader.parseDanmu(String.valueOf(data));
                        if (danmu == null) {
                            return;
                        }
                        int realArc = danmu.arc;
                        // Wraps like addDanmus: arc 7 with 6 lanes goes to lane 1. A negative arc
                        // or no lanes adds it to no lane.
                        if (realArc >= lanes.size() && lanes.size() > 0) {
                            realArc = danmu.arc % lanes.size();
                        }

                        if (realArc >= 0 && realArc < lanes.size() && lanes.get(realArc) != null) {
                            lanes.get(realArc).addSentDanmu(danmu);
                        }
                        page.onDanmuSent();
                        // Raising the count lets later start() and stop() calls act, even if the
                        // page loaded no danmus.
                        danmuCount ++;
                        APP.sendEmptyMessage(920014);
                        break;
                }
            }
        });

        // The click event is logged right after the post is issued, whatever the request's
        // outcome.
        EventMapData mEventData = new EventMapData();
        mEventData.page_type = "reading";
        mEventData.page_name = page.paintHead.mBookName;
        mEventData.page_key = page.paintHead.mBookId;
        mEventData.cli_res_type = "danmaku_launch";
        Util.clickEvent(mEventData);

    }

    /**
     * Sets maxY to the top edge and viewWidth to the width before placing any lane.
     */
    public void layout(int l, int t, int r, int b) {
        this.maxY = t;
        this.viewWidth = r - l;
        int size = lanes == null ? 0 : lanes.size();

        if (size > 0) {
            // The top padding is used only when the height fits at least the padding plus one
            // lane; otherwise lanes start flush at t.
            int offset = (b - t) < (DanmuLayoutUtil.LANE_TOP_PADDING + DanmuLayoutUtil.LANE_HEIGHT)? 0 : DanmuLayoutUtil.LANE_TOP_PADDING;

            int top, bottom;
            // Iterating from the last index keeps removal safe, since removing lane i does not
            // shift the lower indexes still to be visited.
            for (int i = size - 1; i >= 0; i--) {
                // Lane i sits LANE_GAP + LANE_HEIGHT below lane i-1. With padding P, gap G and
                // height H, lane 2 spans t+P+2(G+H) to that value plus H.
                top = t + offset + (DanmuLayoutUtil.LANE_GAP + DanmuLayoutUtil.LANE_HEIGHT) * i;
                bottom = top + DanmuLayoutUtil.LANE_HEIGHT;
                if (bottom > b) {
                    if (lanes.get(i).getDanmus() != null) {
                        lanes.get(i).getDanmus().size();
                    }
                    // Removal is permanent, so a later layout with more height will not bring the
                    // lane back, and arcs then wrap over fewer lanes.
                    lanes.remove(i);
                } else {
                    lanes.get(i).layout(l, top, r, bottom);
                }
            }
        }
        // A single surviving lane is started here directly, bypassing the danmuCount check in
        // start().
        if (lanes != null && lanes.size() == 1) {
            lanes.get(0).start();
        }
    }

    public void pause() {
        if (paused) {
            return;
        }

        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).pause();
        }
        paused = true;
    }

    /**
     * Unlike pause(), this resumes every lane even when nothing is paused.
     */
    public void resume() {
        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).resume();

        }
        paused = false;
    }

    /**
     * Does nothing until at least one danmu has been loaded or sent.
     */
    public void start () {

        if (!hasDanmu()) {
            return;
        }
        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).start();
        }
    }

    public void setSpeedLevel(int speedLevel) {
        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).setSpeedLevel(speedLevel);
        }
    }

    /**
     * Restarts each lane rather than halting it, and only when danmus exist.
     */
    public void stop() {
        if (!hasDanmu()) {
            return;
        }
        int danmuSize = lanes == null ? 0 : lanes.size();
        for (int i = 0; i < danmuSize; i++) {
            lanes.get(i).restart();
        }
        paused = false;
    }

}
