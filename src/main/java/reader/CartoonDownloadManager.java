/*
 * Keeps the ordered page list that the list-mode comic view shows, framed by a head sentinel
 * (pageIndex Integer.MIN_VALUE) and a tail sentinel (Integer.MAX_VALUE). The PagerDataSource
 * methods edit that one list in place: pages are prepended after the head, appended before the
 * tail, and a sentinel is dropped when no chapter lies beyond it. getView reads the same list to
 * bind one recycled CartoonPageView per row. Sentinel rows show a placeholder for the neighbouring
 * chapter, and real rows are bound and then asked of the reader through loadPaint.
 */
package reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import cartoon.CartoonReader;
import cartoonpager.PagerDataSource;

/**
 * The list-mode reader's adapter: the same pages, with the same head and tail sentinels, as the
 * pager's CartoonPagerAdaper, each row a CartoonPageView that asks the reader for its image.
 */
public class CartoonDownloadManager extends BaseAdapter implements PagerDataSource {
    public final Context context;
    public CartoonReader pageCallback;
    public final CartoonPageView.ReloadListener reloadListener;
    public Observable observable;
    public List<CartoonPaintPage> items = new ArrayList<>();
    /**
     * Sentinels are recognised everywhere by their pageIndex, not by identity, so any page
     * carrying one of these two indexes counts as a sentinel.
     */
    public final CartoonPaintPage headPlaceholder = new CartoonPaintPage();
    public final CartoonPaintPage tailPlaceholder = new CartoonPaintPage();

    public CartoonDownloadManager(Context context, CartoonReader pageCallback, CartoonPageView.ReloadListener listener) {
        this.context = context;
        this.pageCallback = pageCallback;
        this.reloadListener = listener;
        // The two objects are set up once here, and resetData puts these same objects back each
        // time.
        headPlaceholder.pageIndex = Integer.MIN_VALUE;
        tailPlaceholder.pageIndex = Integer.MAX_VALUE;
    }

    public void setBook(CartoonReader pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setObservable(Observable observable) {
        this.observable = observable;
    }

    @Override
    public void setData(List<CartoonPaintPage> data) {
        // A null list is ignored and the old one kept; any other list is used by reference, so
        // later edits here also change the caller's list.
        if (data != null) {
            items = data;
        }
    }

    @Override
    public List<CartoonPaintPage> getData() {
        return items;
    }

    @Override
    public void resetData() {
        // The result is [head, tail] with no pages, which prependData and appendData need because
        // they do nothing on an empty list.
        items.clear();
        items.add(headPlaceholder);
        items.add(tailPlaceholder);
    }

    @Override
    public void clearData() {
        items.clear();
    }

    @Override
    public void prependData(List<CartoonPaintPage> data) {
        if (data == null || items.isEmpty()) {
            return;
        }
        // Pages go after the head when it is still there, otherwise at 0. Example: [head, p1,
        // tail] with [q1, q2] becomes [head, q1, q2, p1, tail].
        items.addAll(items.get(0).pageIndex == Integer.MIN_VALUE ? 1 : 0, data);
    }

    @Override
    public void appendData(List<CartoonPaintPage> data) {
        if (data == null || items.isEmpty()) {
            return;
        }
        int last = items.size() - 1;
        // Example: [p1, tail] has last = 1, and since the tail sits there the pages go in at 1,
        // giving [p1, x, tail]; without a tail they go at size(), the very end.
        items.addAll(items.get(last).pageIndex == Integer.MAX_VALUE ? last : items.size(), data);
    }

    @Override
    public void removeHeadPlaceholder() {
        // Removes only a head sentinel in first place, so repeated calls do nothing more.
        if (!items.isEmpty() && items.get(0).pageIndex == Integer.MIN_VALUE) {
            items.remove(0);
        }
    }

    @Override
    public void removeTailPlaceholder() {
        if (!items.isEmpty() && items.get(items.size() - 1).pageIndex == Integer.MAX_VALUE) {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public int indexOfChapter(int chapterId, int offset) {
        for (int i = 0; i < items.size(); i++) {
            CartoonPaintPage page = items.get(i);
            // The first row that matches both the chapter and the page offset wins; -1 when none
            // does.
            if (page.pageIndex == offset && page.paintHead != null && page.paintHead.mChapID == chapterId) {
                return i;
            }
        }
        return -1;
    }

    /** The chapter of the first real page, or -1. */
    @Override
    public int getFirstChapterId() {
        for (CartoonPaintPage page : items) {
            if (page.paintHead != null) {
                return page.paintHead.mChapID;
            }
        }
        return -1;
    }

    @Override
    public int getLastChapterId() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).paintHead != null) {
                return items.get(i).paintHead.mChapID;
            }
        }
        return -1;
    }

    @Override
    public CartoonPaintPage get(int index) {
        // Out-of-range indexes give null rather than throwing, unlike getView, which reads items
        // directly.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when pages are prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Listener, left-right mode and observer registration happen only when a view is created,
        // so recycled views keep theirs, and an observable set later reaches only views made after
        // it.
        CartoonPageView pageView = (CartoonPageView) convertView;
        if (pageView == null) {
            pageView = new CartoonPageView(context);
            pageView.setReloadListener(reloadListener);
            pageView.setLeftRight(false);
            if (observable != null) {
                observable.addObserver(pageView);
            }
        }
        CartoonPaintPage page = items.get(position);
        // The tag lets code holding the view find the page it currently shows.
        pageView.setTag(R.id.tag_key, page);
        if (page.pageIndex == Integer.MIN_VALUE) {
            // The head shows the chapter before the first real page, e.g. first page in chapter 5
            // gives 4; with no real page getFirstChapterId gives -1, so -2.
            pageView.showPlaceholder(getFirstChapterId() - 1);
        } else if (page.pageIndex == Integer.MAX_VALUE) {
            pageView.showPlaceholder(getLastChapterId() + 1);
        } else {
            pageView.bindPage(page, false);
            // The image is asked for only while a reader is set; setBook can swap it.
            if (pageCallback != null) {
                pageCallback.loadPaint(page, 11);
            }
        }
        return pageView;
    }
}
