/*
 * Feeds a view pager with cartoon pages held in one list, which may be framed by a head marker and
 * a tail marker. The markers are told apart from real pages by the extreme pageIndex values set in
 * the constructor. resetData builds the empty frame, setData replaces the list, and prependData
 * and appendData insert chapters inside the markers so the markers stay first and last.
 * instantiateItem binds a pooled or new CartoonPageView to each position, while destroyItem
 * releases the page and returns the view to the pool. setPrimaryItem moves the active state to the
 * view now shown.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import cartoon.CartoonReader;
import cartoon.CartoonUtil;

import cartoonpager.PagerDataSource;

public class CartoonPagerAdaper extends PagerAdapter implements PagerDataSource {
    public Observable observable;
    public List<CartoonPaintPage> items;
    /**
     * push and poll both work at the front, so the view destroyed last is the first one reused.
     */
    public LinkedList<View> recycledViews = new LinkedList<View>();
    public Context context;
   public CartoonReader pageCallback;
    public CartoonPaintPage headPlaceholder;
    public CartoonPaintPage tailPlaceholder;
    public CartoonPageView currentView;
    public CartoonPageView.ReloadListener reloadListener;

    public CartoonPagerAdaper(Context context, CartoonReader pageCallback, CartoonPageView.ReloadListener listener) {
        this.context = context;
        this.reloadListener = listener;
        this.pageCallback = pageCallback;

        items = new ArrayList<CartoonPaintPage>();
        headPlaceholder = new CartoonPaintPage();
        tailPlaceholder = new CartoonPaintPage();
        // Every method here finds the markers by pageIndex alone, so a real page with either value
        // would be treated as a marker.
        headPlaceholder.pageIndex = Integer.MIN_VALUE;
        tailPlaceholder.pageIndex = Integer.MAX_VALUE;
    }


    /**
     * 移除开头占位
     */
    @Override
    public void removeHeadPlaceholder() {
        if (items != null && items.size() > 0) {
            CartoonPaintPage paintPage = items.get(0);
            // The first item is removed only when it is the head marker, so a second call changes
            // nothing.
            if (paintPage.pageIndex == Integer.MIN_VALUE) {
                items.remove(0);
            }
        }
    }

    /**
     * 设置完整数据
     */
    @Override
    public void setData(List<CartoonPaintPage> data) {
        if (data == null) return;
        // The list is kept by reference, so later appends and prepends change the caller's list
        // too.
        items = data;
    }


    @Override
    public int indexOfChapter(int chapterId, int offset) {
        if (items != null && items.size() > 0) {
            for (int i = 0, count = items.size(); i < count; i++) {
                CartoonPaintPage page = items.get(i);
                if (page.pageIndex == offset) {
                    if (page.paintHead != null && page.paintHead.mChapID == chapterId) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 获取头部chapterId
     */
    @Override
    public int getFirstChapterId() {
        if (items != null && items.size() > 0) {
            CartoonPaintPage page = items.get(0);
            // If only the marker is present, page stays the marker, and the check below returns
            // -1.
            if (page.pageIndex == Integer.MIN_VALUE) {
                if (items.size() > 1) {
                    page = items.get(1);
                }
            }
            // For the bare frame [head, tail], page becomes the tail marker and -1 is returned.
            if (page.pageIndex == Integer.MIN_VALUE || page.pageIndex == Integer.MAX_VALUE) return -1;
            if (page.paintHead != null) {
                return page.paintHead.mChapID;
            }
        }
        return -1;
    }


    /**
     * 设置后续章节增量数据
     */
    @Override
    public void appendData(List<CartoonPaintPage> data) {
        if (data == null) return;
        if (items != null && items.size() > 0) {
            if (items.get(items.size() - 1).pageIndex == Integer.MAX_VALUE) {
                // Inserting before the tail marker keeps it last: [head, A, tail] plus [B, C]
                // gives [head, A, B, C, tail]. On an empty list nothing is added.
                items.addAll(items.size() - 1, data);
            } else {
                items.addAll(data);
            }
        }
    }

    /**
     * 获取尾部chapterId
     */
    @Override
    public int getLastChapterId() {
        if (items != null && items.size() > 0) {
            CartoonPaintPage page = items.get(items.size() - 1);
            // This mirrors getFirstChapterId from the other end, stepping over the tail marker.
            if (page.pageIndex == Integer.MAX_VALUE) {
                if (items.size() > 1) {
                    page = items.get(items.size() - 2);
                }
            }
            if (page.pageIndex == Integer.MIN_VALUE || page.pageIndex == Integer.MAX_VALUE) return -1;
            if (page.paintHead != null) {
                return page.paintHead.mChapID;
            }

        }
        return -1;
    }

    /**
     * 移除尾部占位
     */
    @Override
    public void removeTailPlaceholder() {
        if (items != null && items.size() > 0) {
            CartoonPaintPage paintPage = items.get(items.size() - 1);
            if (paintPage.pageIndex == Integer.MAX_VALUE) {
                items.remove(items.size() - 1);
            }
        }
    }

    /**
     * 设置前置章节增量数据
     */
    @Override
    public void prependData(List<CartoonPaintPage> data) {
        if (data == null) return;
        // Prepending to an empty list does nothing, because the marker checks need at least one
        // item.
        if (items == null || items.size() <= 0) {
            return;
        }
        if (items.get(0).pageIndex == Integer.MIN_VALUE) {
            // Inserting after the head marker keeps it first: [head, A, tail] plus [X] gives
            // [head, X, A, tail].
            items.addAll(1, data);
        } else {
            items.addAll(0, data);
        }
    }

    /**
     * 清理正文数据，只保留首尾占位
     */
    @Override
    public void resetData() {
        if (items == null) {
            items = new ArrayList<>();
        }
        // The same two marker objects are reused, so the list ends as exactly [head, tail].
        items.clear();
        items.add(headPlaceholder);
        items.add(tailPlaceholder);
    }

    /**
     * 清空所有数据
     */
    @Override
    public void clearData() {
        if (items != null && items.size() > 0) {
            // The markers go too, so appendData and prependData add nothing until resetData or
            // setData fills the list again.
            items.clear();
        }
    }

    /**
     * bind view with data
     *
     * @param page     data
     * @param pageView target view
     */
    public void bindPageContent(CartoonPaintPage page, CartoonPageView pageView) {

        if (page == null || pageView == null) {
            return;
        }
        // The cast assumes the page view's image view is a ZoomImageView.
        ZoomImageView imageView = (ZoomImageView) pageView.getImageView();
        imageView.setImageSource(page.getImageSource());
        // The danmu setting is read from the config at each bind.
        page.setDanmuOpened(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
    }

    public CartoonPageView getCurrentView() {
        return currentView;
    }

    /**
     * A marker page's view is made again whenever the pages change, as a chapter's pages may now
     * stand in its place; a page's view keeps its place.
     */
    @Override
    public int getItemPosition(Object object) {
        CartoonPaintPage page = (CartoonPaintPage) ((View) object).getTag(R.id.tag_key);
        return page != null && page.paintHead == null ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * This overload does not override PagerAdapter and only tests whether the position is in
     * range.
     */
    public int getItemPosition(int position, Object object) {
        if (position >= 0 && position < getCount()) {
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The page is taken from the view's tag because the list may have shrunk or shifted since
        // the page was shown.
        CartoonPaintPage shownPage = (CartoonPaintPage) view.getTag(R.id.tag_key);
        if (shownPage != null) {
            shownPage.release();
        }
        if (view instanceof CartoonPageView) {
            CartoonPageView pageView = (CartoonPageView) view;
            pageView.recycle();
        }
        container.removeView(view);
        // The view goes to the front of the pool for the next instantiateItem.
        recycledViews.push(view);

    }

    @Override
    public CartoonPaintPage get(int index) {
        // An index out of range gives null rather than an exception.
        int size = getSize();
        if (index >= 0 && index < size) {
            return items.get(index);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public List<CartoonPaintPage> getData() {
        return items;
    }

    @Override
    public int getSize() {
        return items == null ? 0 : items.size();
    }

    /**
     * 是否已经加载至尾部
     *
     * @param object   当前页的View
     */
    public boolean isTailReached(int position, Object object) {
        if (object == null) {
            return false;
        }
        // object must be a CartoonPageView, and its tag holds the page it showed before any rebind
        // below.
        CartoonPageView pageView = (CartoonPageView) object;
        CartoonPaintPage currentPage = (CartoonPaintPage) pageView.getTag(R.id.tag_key);

        if (CartoonUtil.needsLoad(currentPage)) {
            //当前页懒加载
            CartoonPaintPage page;
            int totalCount = getCount();
            // The last slot is left out; it holds the tail marker when the frame is present.
            if (position >= 0 && position < totalCount - 1) {
                page = items.get(position);
                if (page != null && page.paintHead != null) {
                    pageView.bindPage(page, false);
                    pageView.setTag(R.id.tag_key, page);

                    // The same load arguments are used as in instantiateItem.
                    pageCallback.loadPaint(page, 11);
                }
            }
            // The result depends on the page tagged before the rebind, so it is true only when the
            // view showed the tail marker.
            if (currentPage != null) {
                if (currentPage.pageIndex == Integer.MAX_VALUE) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CartoonPageView pageView = (CartoonPageView) recycledViews.poll();
        // A view is built only when the pool is empty, and the observer is added only then; pooled
        // views were already added when they were built.
        if (pageView == null) {
            pageView = new CartoonPageView(context);
            pageView.setReloadListener(reloadListener);
            if (observable != null) {
                observable.addObserver(pageView);
            }

        }
        CartoonPaintPage page = items.get(position);
        pageView.setTag(R.id.tag_key, page);
        if (page.pageIndex == Integer.MIN_VALUE) {
            // A marker shows the neighbouring chapter: if the first real chapter is 5, the head
            // marker shows 4, and if the last is 9, the tail marker shows 10.
            pageView.showPlaceholder(getFirstChapterId() - 1);
            container.addView(pageView);
            return pageView;
        } else if (page.pageIndex == Integer.MAX_VALUE) {
            pageView.showPlaceholder(getLastChapterId() + 1);
            container.addView(pageView);
            return pageView;
        }
        pageView.bindPage(page, false);
        container.addView(pageView);
        pageCallback.loadPaint(page, 11);

        // A new page starts inactive; setPrimaryItem activates whichever view becomes current.
        pageView.setActive(false);
        bindPageContent(page, pageView);
        return pageView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Any object that is not a CartoonPageView counts as no view, so the current one is
        // deactivated.
        CartoonPageView pageView = object instanceof CartoonPageView ? (CartoonPageView) object : null;
        if (pageView != currentView) {
            // Active state changes only while the container is shown, but currentView is updated
            // either way.
            if (currentView != null && container.isShown()) {
                currentView.setActive(false);
            }
            if (pageView != null && container.isShown()) {
                pageView.setActive(true);
            }
            currentView = pageView;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key object, so identity is the match.
        return view == object;
    }

    public void setPageCallback(CartoonReader pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setObservable(Observable observable) {
        this.observable = observable;
    }
}
