/*
 * Lays out a centred vertical column with the price text and two buttons. The buttons only forward
 * clicks to the current SaleListener, which CartoonPageView.bind sets and may replace, so one sale
 * view serves whichever chapter it is showing. Before a listener is set, taps do nothing.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

/** Shown in place of a paid chapter's pages: its price, and buttons to buy it or to buy in a batch. */
public class CartoonSaleView extends LinearLayout {
    /** What the buttons ask the reader to do. */
    public interface SaleListener {
        /**
         * Called on the main thread from the buy button's click handler; buyBatch is called the
         * same way from the batch button.
         */
        void buyChapter();

        void buyBatch();
    }

    public final TextView priceView;
    public final Button buyView;
    public final Button batchView;
    public SaleListener saleListener;

    public CartoonSaleView(Context context) {
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        priceView = new TextView(context);
        addView(priceView);
        buyView = new Button(context);
        buyView.setText(R.string.cartoon_buy_chapter);
        addView(buyView);
        batchView = new Button(context);
        batchView.setText(R.string.cartoon_buy_batch);
        addView(batchView);
        // The listener is read when the click happens, not captured here, so a later
        // setSaleListener takes effect at once; the null check makes taps harmless before any
        // listener is set.
        buyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleListener != null) {
                    saleListener.buyChapter();
                }
            }
        });
        batchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleListener != null) {
                    saleListener.buyBatch();
                }
            }
        });
    }

    public void setSaleListener(SaleListener listener) {
        saleListener = listener;
    }

    /**
     * The caller formats the text; CartoonPageView passes the chapter name and payParam through
     * cartoon_sale_price.
     */
    public void setPrice(String price) {
        priceView.setText(price);
    }
}
