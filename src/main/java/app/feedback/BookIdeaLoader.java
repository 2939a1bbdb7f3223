/*
 * Loads and merges per-chapter reader ideas for one book. fetchIdeas cancels any earlier request,
 * starts an IdeaRequest whose callback syncs and inserts the fetched ideas through IdeaDao, then
 * merges them into mCache, and finally sends a URL from buildIdeaUrl that covers only chapters not
 * yet in mCache. loadIdeas and loadIdeasWith join the subclass's local beans with remote items in
 * mergeIdeas, which folds the user's own remote data into matching local entries. Subclasses
 * supply the endpoints, the local and remote lookups, the counting and the submission logic.
 */
package app.feedback;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.BookInfoParser;

import app.idea.IdeaDao;
import app.idea.IdeaSync;

import http.HttpEvent;

import reader.highlight.Idea;
import reader.highlight.IdeaItem;
import reader.highlight.HighLightStore;

public abstract class BookIdeaLoader<T> {

    /**
     * These request-window sizes are static and public, so changing them affects every loader;
     * buildIdeaUrl reads them on each call.
     */
    public static int  windowSize      = 1;
    public static int  minChapterOffset= 1;
    public static int  maxChapterSpan  = 4;
    public BookItem mBook;
    public HighLightStore mCache;
    public IdeaRequest mRequest;
    /**
     * Controls three things: whether the request and the DAO sync include other users' ideas, and
     * whether mergeIdeas drops the user's own remote items that have no local match.
     */
    public boolean mIncludeOthers = false;
    public TreeSet<String> mUniqueIdsInDb;
    public String mBookKey;
    /**
     * Filled by buildIdeaUrl with the chapters being requested and cleared when the request
     * finishes or fails.
     */
    public ArrayList<Integer> mPendingChapterIds;
    public Comparator ideaTimeComparator = new Comparator<Idea>() {
        @Override
        public int compare(Idea lhs, Idea rhs) {

            // Sorts newest first: a larger idea time orders earlier, and equal times compare as 0.
            return lhs.getIdeaTime() > rhs.getIdeaTime() ? -1 : (lhs.getIdeaTime() < rhs.getIdeaTime() ? 1 : 0);
        }
    };

    public BookIdeaLoader(BookItem book, TreeSet<String> uniqueIdsInDb) {
        mBook = book;
        mCache = new HighLightStore();
        mPendingChapterIds = new ArrayList<Integer>();
        mBookKey = BookInfoParser.getBookKey(book);
        // The set is kept by reference, so later changes made by the caller are seen by
        // filterIdeas.
        mUniqueIdsInDb = uniqueIdsInDb;
    }

    /**
     * Static and returns its argument, so the anonymous callback can clear the request through the
     * outer loader instance.
     */
    public static IdeaRequest setRequest(BookIdeaLoader loader, IdeaRequest request) {
        loader.mRequest = request;
        return request;
    }

    // 跳过已缓存的章节，没有需要请求的章节时返回 null
    private String buildIdeaUrl(int chapterId) {

        String url = null;

        // Example with the defaults (offset 1, window 1, span 4) and chapterId 5 with an empty
        // cache: the start is 4, the upward scan stops at once, the end becomes 4 + 4 = 8, and
        // chapters 4 to 8 are requested with step 4.
        int requestSpanStart = Math.max(1, chapterId - minChapterOffset);
        requestSpanStart = mCache.containsChapterId(chapterId) ? (chapterId + 1)
                : requestSpanStart;

        int step = 1;
        int requestSpanStop = requestSpanStart + windowSize;
        // Moves the start past cached chapters that follow one another, checking at most
        // windowSize + 1 indexes. If chapter 5 and chapters 6 and 7 are cached, the start goes
        // from 6 to 8.
        for (int i = requestSpanStart; i <= requestSpanStop; i++) {
            if (mCache.containsChapterId(i)) {
                requestSpanStart++;
            } else {
                break;
            }
        }

        // Gives null when the window right after chapterId is already cached, as in the 6-and-7
        // example, where 8 > 5 + 1.
        if (requestSpanStart > chapterId + windowSize) {
            return url;
        }

        int requestSpanEnd = requestSpanStart + maxChapterSpan;
        // The downward scan ends on the lowest cached chapter in the range, so the end becomes the
        // chapter just before the first cached one after the start.
        for (int i = requestSpanEnd; i >= requestSpanStart; i--) {
            if (mCache.containsChapterId(i)) {
                requestSpanEnd = i - 1;
            }
        }

        if (requestSpanStart > requestSpanEnd) {
            return url;
        }

        for (int i = requestSpanStart; i <= requestSpanEnd; i++) {
            mPendingChapterIds.add(i);
        }

        url = URL.appendURLParam(getIdeaUrl());
        url += "&bookId=" + mBook.mBookID;
        url += "&startChapterId=" + requestSpanStart;
        // The step counts chapters after the start, so a single chapter gives step 0.
        url += "&step=" + Math.max(0, (requestSpanEnd - requestSpanStart));
        url += "&usr=" + Util.urlEncode(Account.getInstance().getUserName());
        // fetchData is 1 only when the network type equals 3, and 0 otherwise.
        step = getDeviceType() == 3 ? 1 : 0;
        url += "&fetchData=" + step;

        return url;
    }
    private int getDeviceType() {
        return Device.getNetType();
    }

    public String buildCommentUrl(int chapterId, Double offset, T t, int page, int pageSize) {
        String url = URL.appendURLParam(getCommentUrl());
        String pruneArgs = getCommentValue(chapterId, offset, t, page, pageSize);

        // Returns an empty string, not null, when the subclass gives no value, so nothing is
        // requested.
        if (TextUtils.isEmpty(pruneArgs)) {
            return "";
        }

        url += "&bookId=" + mBook.mBookID;
        url += "&usr=" + Util.urlEncode(Account.getInstance().getUserName());
        url += "&chapterId=" + chapterId;
        url += "&size=" + pageSize;
        url += "&value=" + pruneArgs;
        // A non-null page parameter from the subclass replaces the numeric page.
        url += "&page=" + (getPageParam() == null ? page : getPageParam());
        return url;
    }

    public abstract String getCommentValue(int chapterId, Double offset, T t, int page, int pageSize);

    public abstract String getPageParam();

    public abstract String getCommentUrl();

    public abstract String getIdeaUrl();

    public void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Changes the given list in place and returns it. Items with an empty chapter key, and items
     * by other users, are always kept.
     */
    public ArrayList<IdeaItem> filterIdeas(int chapterId, Double offset, ArrayList<IdeaItem> ideaItems) {

        if (ideaItems == null || TextUtils.isEmpty(mBookKey)) {
            return ideaItems;
        }

        String userName = Account.getInstance().getUserName();
        IdeaItem item = null;
        for (int i = 0; i < ideaItems.size(); i++) {
            item = ideaItems.get(i);
            String userId = item.userId;
            String chapterKey = item.chapterKey;
            if (TextUtils.isEmpty(chapterKey)) {
                continue;
            }

            if (userId != null && userId.equalsIgnoreCase(userName)) {
                // 之前就在本地保存了想法
                boolean isInDb = mUniqueIdsInDb != null && mUniqueIdsInDb.contains(item.getUnique());
                // The user's own item is kept only when it is not already saved locally and the
                // subclass reports its chapter as cached. Every other own item is removed.
                if (!isInDb && isChapterCached(chapterId, offset, chapterKey)) {
                    continue;
                }

                ideaItems.remove(item);
                // Steps back so the element moved into slot i after the removal is not skipped.
                i--;
            }
        }

        return ideaItems;
    }

    public abstract boolean isChapterCached(int chapterId, Double offset, String chapterKey);

    public void reset() {
        cancelRequest();
    }

    public ArrayList<Idea> loadIdeas(int chapterId, Double offset, T t) {
        ArrayList<LocalIdeaBean> localBeans = getLocalIdeas(chapterId, offset, t);
        boolean ideaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
        ArrayList<IdeaItem> ideaItems = null;
        // Remote ideas are fetched only when the idea switch is on. A failure is logged and
        // treated as no remote data, so local ideas still come back.
        if (ideaSwitchOn) {

            try {
                ideaItems = getRemoteIdeas(chapterId, offset, t);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return mergeIdeas(localBeans, ideaItems);
    }

    public abstract ArrayList<LocalIdeaBean> getLocalIdeas(int chapterId, Double offset, T t);

    public abstract ArrayList<IdeaItem> getRemoteIdeas(int chapterId, Double offset, T t);

    /**
     * Output: local beans newest first, then the remaining remote items newest first. A remote
     * item that matches a local bean by unique id, ignoring case, copies its topic, circle, like,
     * author, VIP and level fields into that bean.
     */
    private ArrayList<Idea> mergeIdeas(ArrayList<LocalIdeaBean> localBeans, ArrayList<IdeaItem> ideaItems) {

        if (ideaItems == null && localBeans == null) {
            return null;
        }

        if (localBeans != null) {
            for (LocalIdeaBean localBean : localBeans) {
                localBean.remarkFormat = ZyEditorHelper.fromHtml(localBean.remark);
            }
        }

        if (ideaItems != null) {
            for (IdeaItem item : ideaItems) {
                item.contentFormat = ZyEditorHelper.fromHtml(item.content);
            }
        }

        ArrayList<Idea> ideas = new ArrayList<Idea>();
        // localBeans cannot be null here, because both-null returned earlier. This branch can
        // return an empty list, while the general path returns null when nothing is left.
        if (ideaItems == null) {
            Collections.sort(localBeans, ideaTimeComparator);
            ideas.addAll(localBeans);
            return ideas;
        }

        String userId = Account.getInstance().getUserName();
        IdeaItem item;
        String idUserId;
        int localCount;
        for (int i = 0; i < ideaItems.size(); i++) {

            item = ideaItems.get(i);
            idUserId = item.getUserId();

            // 登录用户自己的想法，或没有cycleId的想法
            boolean checkShowOther = ((!TextUtils.isEmpty(idUserId) && idUserId.equalsIgnoreCase(userId)) || TextUtils.isEmpty(item.getCycleId()));
            // Covers the current user's own items and items with no cycle id. Other users' items
            // with a cycle id are always kept.
            if (checkShowOther) {
                // Without others included, every such item is dropped from the remote list,
                // whether or not a local match received its fields.
                if (!mIncludeOthers) {
                    ideaItems.remove(i);
                    i--;
                    localCount = localBeans == null ? 0 : localBeans.size();
                    for (int j = 0; j < localCount; j++) {
                        if (localBeans.get(j).getUnique().equalsIgnoreCase(item.getUnique())) {
                            localBeans.get(j).topic_id = item.topic_id;
                            localBeans.get(j).circle_id = item.circle_id;
                            localBeans.get(j).likeNum = item.likeNum;
                            localBeans.get(j).isAuthor = item.isAuthor;
                            localBeans.get(j).liked = item.liked;
                            localBeans.get(j).is_vip = item.is_vip;
                            localBeans.get(j).level = item.level;
                            localBeans.get(j).userVipStatus = item.userVipStatus;
                            break;
                        }
                    }
                } else {
                    if (localBeans != null) {
                        for (int j = 0; j < localBeans.size(); j++) {
                            if (localBeans.get(j).getUnique().equalsIgnoreCase(item.getUnique())) {
                                // With others included, the item is dropped only when a local bean
                                // matches it. Unmatched items stay in the remote list.
                                ideaItems.remove(i);
                                i--;
                                localBeans.get(j).topic_id = item.topic_id;
                                localBeans.get(j).circle_id = item.circle_id;
                                localBeans.get(j).likeNum = item.likeNum;
                                localBeans.get(j).isAuthor = item.isAuthor;
                                localBeans.get(j).liked = item.liked;
                                localBeans.get(j).is_vip = item.is_vip;
                                localBeans.get(j).level = item.level;
                                localBeans.get(j).userVipStatus = item.userVipStatus;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (localBeans != null) {
            Collections.sort(localBeans, ideaTimeComparator);
            ideas.addAll(localBeans);
        }

        Collections.sort(ideaItems, ideaTimeComparator);
        ideas.addAll(ideaItems);

        return ideas.size() == 0 ? null : ideas;
    }

    /**
     * Same merge as loadIdeas, but uses ideas the caller already has. They are ignored when the
     * idea switch is off.
     */
    public ArrayList<Idea> loadIdeasWith(final int chapterId, final Double offset, final T t, ArrayList<IdeaItem> ideaItems) {
        ArrayList<LocalIdeaBean> localBeans = getLocalIdeas(chapterId, offset, t);
        boolean ideaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
        return mergeIdeas(localBeans, ideaSwitchOn ? ideaItems : null);
    }

    public HighLightStore getCache() {
        return mCache;
    }

    public int countIdeas(int chapterId, Double offset, T t) {
        int finalCount = sumCounts(mCache.getPendingCounts(), chapterId, offset, t);
        finalCount += sumCounts(mCache.getParagraphCounts(), chapterId, offset, t);
        // Adds the pending and paragraph counts from mCache and clamps a negative total to 0.
        return Math.max(finalCount, 0);
    }

    public abstract int sumCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> pendingCounts, int chapterId, Double offset, T t);

    public abstract void submitIdea(final int chapterId, final Double offset, final T t, int page, int pageSize, final String content, IdeaStore.IdeaSubmitCallback callback);

    public void fetchIdeas(final int chapterId, final IdeaStore.IdeaLoadCallback callback) {

        // A missing book or a book id of 0 returns before cancelling, so an earlier request keeps
        // running.
        if (mBook == null || mBook.mBookID == 0) {
            return;
        }

        // Cancels before checking the switch, so turning ideas off still stops a request that is
        // in flight.
        cancelRequest();

        if (!SPHelper.getInstance().isIdeaSwitchOn() || getDeviceType() == -1) {
            return;
        }

        // A chapterId of 0 or less only cancels and sends nothing.
        if (chapterId > 0) {

            setRequest(this, new IdeaRequest(mBook, mIncludeOthers));

            // The callback is attached before the URL is built. Building the URL fills
            // mPendingChapterIds, which both onResult and onError clear.
            mRequest.start(new ResultCallback<HighLightStore>() {

                @Override
                public GenericHolder<HighLightStore> filter(GenericHolder<HighLightStore> holder) {
                    // Sync gets the returned chapter ids, or null when there is no value. Ideas
                    // are inserted only when a value exists.
                    IdeaSync.getInstance().setSyncing(false);
                    IdeaDao.getInstance().sync(mBook.mBookID, mIncludeOthers, holder.value == null ? null : holder.value.getChapterIds());
                    if (holder.value != null) {
                        IdeaDao.getInstance().insert(holder.value.getIdeas());
                    }
                    return holder;
                }

                @Override
                public void onResult(final GenericHolder<HighLightStore> holder) {
                    // The merge is guarded so a failure still clears the pending chapters,
                    // notifies the caller and drops the request.
                    try {
                        mCache.merge(holder.value);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    mPendingChapterIds.clear();

                    if (callback != null) {
                        // Reports success even when the holder has no value. The chapter ids are
                        // null in that case.
                        callback.onLoaded(true, holder.value == null ? null : holder.value.getChapterIds());
                    }
                    setRequest(BookIdeaLoader.this, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On error the pending chapters and the request are cleared, but the load
                    // callback is not called.
                    mPendingChapterIds.clear();
                    setRequest(BookIdeaLoader.this, null);
                }

                @Override
                public void onHttpEvent(HttpEvent event, int status, Object obj) {
                }
            });

            String url = buildIdeaUrl(chapterId);
            mRequest.send(url);
        }
    }

    public abstract int getPageSize(final int chapterId, final Double offset, final T t);

    public abstract int getMaxCount(final int chapterId, final Double offset, final T t);

    public abstract ArrayList<IdeaItem> pruneIdeas(final int chapterId, final Double offset, final T t, ArrayList<IdeaItem> arrayList);

    public abstract int getOffset(final int chapterId, final Double offset, final T t);
}
