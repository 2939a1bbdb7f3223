package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;
import com.vellelor.cata.akmh.R;

import java.util.Observable;
import java.util.Observer;

import cartoon.CartoonChapterInfo;
import cartoon.CartoonReader;
import cartoon.CartoonUtil;

/**
 * One page of the comic reader: its image once loaded, else a state line — loading, the next or
 * previous chapter to come (a sentinel page), nothing to show, or a failed load with a reload
 * button — or, for a chapter still to buy, the sale view. It observes the reader's scroll state:
 * when scrolling stops (TRUE) it shows its image if that has come in meanwhile.
 */
public class CartoonPageView extends RelativeLayout implements Observer {
    /** Asks the reader to load a page, or a whole chapter, again. */
    public interface ReloadListener {
        void onReloadPage(CartoonPaintPage page);

        void onReloadChapter(int chapterIndex);
    }

    public final ZoomImageView imageView;
    public final LinearLayout stateLayout;
    public final TextView stateText;
    public final Button reloadButton;
    public CartoonSaleView saleView;
    public ReloadListener reloadListener;
    public CartoonPaintPage page;
    public int chapterId = -1;
    public boolean loadFailed;
    public boolean active;
    public boolean leftRight = true;
    public boolean screenPortrait = true;

    public CartoonPageView(Context context) {
        this(context, null);
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ZoomImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        stateLayout = new LinearLayout(context);
        stateLayout.setOrientation(LinearLayout.VERTICAL);
        stateLayout.setGravity(Gravity.CENTER);
        stateText = new TextView(context);
        stateLayout.addView(stateText);
        reloadButton = new Button(context);
        reloadButton.setText(R.string.cartoon_page_reload);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        stateLayout.addView(reloadButton);
        LayoutParams stateParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stateParams.addRule(CENTER_IN_PARENT);
        stateParams.topMargin = 48;
        stateParams.bottomMargin = 48;
        addView(stateLayout, stateParams);
        showState(R.string.cartoon_page_loading, false);
    }

    public void setReloadListener(ReloadListener listener) {
        reloadListener = listener;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** Shows {@code page}: its image if it is in, else the loading line. */
    public void bindPage(CartoonPaintPage page, boolean keepImage) {
        this.page = page;
        chapterId = page != null && page.paintHead != null ? page.paintHead.mChapID : -1;
        loadFailed = false;
        hideSale();
        if (!keepImage) {
            imageView.setImageBitmap(null);
        }
        refreshPage();
    }

    /** Shows the page's image if it has come in; else it stays loading. */
    public void refreshPage() {
        if (page == null || loadFailed) {
            return;
        }
        if (CartoonUtil.isPageReady(page)) {
            imageView.setImageSource(page.getImageSource());
            stateLayout.setVisibility(GONE);
        } else {
            showState(R.string.cartoon_page_loading, false);
        }
    }

    /** A sentinel page: chapter {@code chapterId} is still to come. */
    public void showPlaceholder(int chapterId) {
        page = null;
        this.chapterId = chapterId;
        loadFailed = false;
        hideSale();
        imageView.setImageBitmap(null);
        stateText.setText(getContext().getString(R.string.cartoon_page_chapter_loading, chapterId));
        reloadButton.setVisibility(GONE);
        stateLayout.setVisibility(VISIBLE);
    }

    /**
     * Loads the page, or else its chapter, again; asked from another thread (a bought chapter's
     * order answers on its request's thread), on the main one.
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::refresh);
            return;
        }
        if (page != null) {
            loadFailed = false;
            hideSale();
            showState(R.string.cartoon_page_loading, false);
            if (reloadListener != null) {
                reloadListener.onReloadPage(page);
            }
        } else if (reloadListener != null && chapterId >= 0) {
            loadFailed = false;
            showState(R.string.cartoon_page_loading, false);
            reloadListener.onReloadChapter(chapterId);
        }
    }

    public void showLoadFailed() {
        loadFailed = true;
        imageView.setImageBitmap(null);
        showState(R.string.cartoon_page_load_failed, true);
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void showEmpty() {
        imageView.setImageBitmap(null);
        showState(R.string.cartoon_page_empty, false);
    }

    /** A chapter still to buy: the sale view, with its price, answering to {@code listener}. */
    public void bind(CartoonReader reader, CartoonChapterInfo info, CartoonSaleView.SaleListener listener) {
        if (saleView == null) {
            saleView = new CartoonSaleView(getContext());
            addView(saleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        saleView.setSaleListener(listener);
        saleView.setPrice(getContext().getString(R.string.cartoon_sale_price, info.name == null ? "" : info.name, info.payParam));
        saleView.setVisibility(VISIBLE);
        stateLayout.setVisibility(GONE);
    }

    private void hideSale() {
        if (saleView != null) {
            saleView.setVisibility(GONE);
        }
    }

    private void showState(int textRes, boolean reload) {
        stateText.setText(textRes);
        reloadButton.setVisibility(reload ? VISIBLE : GONE);
        stateLayout.setVisibility(VISIBLE);
    }

    /** The chapter of the page shown, or of the chapter to come; -1 for none. */
    public int getChapterId() {
        return chapterId;
    }

    /** The page number shown, or -1. */
    public int getPageIndex() {
        return page == null ? -1 : page.pageIndex;
    }

    public Bitmap getBitmap() {
        return imageView.getImageBitmap();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Pages turned left-right fit the screen; pages scrolled up-down fill its width. */
    public void setLeftRight(boolean leftRight) {
        this.leftRight = leftRight;
        imageView.setScaleType(leftRight ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    }

    public void setScreenPortrait(boolean portrait) {
        screenPortrait = portrait;
    }

    /** Forgets the page and its image, for the view to be used again. */
    public void recycle() {
        page = null;
        chapterId = -1;
        loadFailed = false;
        imageView.setImageBitmap(null);
        hideSale();
    }

    @Override
    public void update(Observable observable, Object idle) {
        if (Boolean.TRUE.equals(idle)) {
            refreshPage();
        }
    }
}
