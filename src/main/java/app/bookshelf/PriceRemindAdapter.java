/*
 * Shows price-reminder books in a RecyclerView, one PriceRemindItem per book, with cover, name,
 * current price, reminder text and an action button. Binding loads the cover asynchronously and
 * ties it to the row through the view tag. The action button and row clicks act through the
 * presenter's activity, and only while its view is attached. The adapter owns its list, which is
 * replaced through setItems.
 */
package app.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

import app.stats.BookStatistics;

import dorsara.presenter.PriceRemindPresenter;

import app.shelf.PriceRemindManager;

public class PriceRemindAdapter extends RecyclerView.Adapter<PriceRemindAdapter.PriceRemindViewHolder> {
    public Context context;
    public List<PriceRemindBook> items;
    public PriceRemindPresenter presenter;

    public PriceRemindAdapter(Context context, PriceRemindPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    private PriceRemindItem createItemView() {
        PriceRemindItem itemView = new PriceRemindItem(context);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same type, so all rows share one view type.
        return -1;
    }

    @Override
    public PriceRemindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PriceRemindViewHolder(createItemView());
    }

    /**
     * Returns the internal list itself, or null before any items are set.
     */
    public List<PriceRemindBook> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(final PriceRemindViewHolder holder, int position) {
        final PriceRemindBook book = items.get(position);
        if (book == null){
            return;
        }
        // The cover's tag holds the URL the row should show; a null tag marks a row with no
        // picture.
        if (TextUtils.isEmpty(book.pic)) {
            holder.item.coverView.setTag(null);
            holder.item.coverView.setImageBitmap(null, false);
        } else {
            holder.item.coverView.setTag(book.pic);
            ZyImageLoader.getInstance().get(book.pic, new ZyImageLoaderListener() {
                @Override
                public void onResponse(final Bitmap bitmap, String uri, boolean isImmediate) {
                    // A recycled row may already be bound to another book, so the bitmap is
                    // applied only while the tag still equals the loaded URL.
                    if (bitmap == null || bitmap.isRecycled()) {
                        return;
                    }
                    if (holder.item.coverView.getTag() != null && holder.item.coverView.getTag() instanceof String) {
                        if (TextUtils.equals((String) holder.item.coverView.getTag(), uri)) {
                            holder.item.coverView.setImageBitmap(bitmap, !isImmediate);
                        }
                    }
                }

                @Override
                public void onError(Exception exception, String uri, Drawable drawable) {
                    // An error clears the cover only if the row still expects that URL.
                    if (uri != null && uri.equals(holder.item.coverView.getTag())) {
                        holder.item.coverView.setImageBitmap(null, false);
                    }
                }
            }, 0, 0);
        }

        // NaN prices count as 0 and others are truncated: 9.9 shows as 9, and 0.5 becomes 0 and is
        // shown as free.
        int price = Float.isNaN(book.price) ? 0 : (int) (book.price);
        holder.item.nameView.setText(book.bookName);
        holder.item.priceView.setText(price > 0 ? context.getResources().getString(R.string.price_remind_cur_price, String.valueOf(price)) : context.getResources().getString(R.string.chapter_free));
        int remindPrice = Float.isNaN(book.remindPrice) ? 0 : (int) (book.remindPrice);
        // A reminder price of zero or less shows the muted text in a translucent grey; a positive
        // one shows the reduction in an opaque accent color.
        if (remindPrice <= 0) {
            holder.item.remindView.setTextColor(0x59222222);
            holder.item.remindView.setText(context.getResources().getString(R.string.price_remind_has_reverse));
        } else {
            holder.item.remindView.setTextColor(0xFFEEBB45);
            holder.item.remindView.setText(context.getResources().getString(R.string.price_remind_reduce_price, String.valueOf(remindPrice)));
        }
        // Free books and books flagged isAsset get the read action; others get the pay action.
        final boolean isReadNow = price <= 0 || book.isAsset;
        holder.item.actionView.setText(isReadNow ? R.string.price_remind_readnow : R.string.price_remind_pay_now);
        holder.item.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores quick repeated clicks and requires a non-empty buyStr. It then passes
                // readStr or buyStr according to isReadNow and records the click as read or buy.
                if (!PluginRely.inQuickClick() && book != null && !TextUtils.isEmpty(book.buyStr)) {
                    if (getPresenter() != null && getPresenter().isViewAttached()) {
                        PriceRemindManager.getInstance().handleAction(getPresenter().getView().getActivity(), "" + book.bookId, isReadNow ? book.readStr : book.buyStr);
                        BookStatistics.trackClick(isReadNow ? "read" : "buy", "" + book.bookId, book.bookName);
                    }
                }
            }
        });
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PluginRely.inQuickClick() && book != null && !TextUtils.isEmpty(book.url)) {
                    // Opening the book's url needs the presenter's view to be attached, since its
                    // activity is used.
                    if (getPresenter() != null && getPresenter().isViewAttached()) {
                        PluginRely.startActivityOrFragment(getPresenter().getView().getActivity(), book.url, null);
                    }
                }
            }
        });
    }

    /**
     * Copies into the adapter's own list, so later changes to the argument do not affect it. A
     * null argument is ignored and the old items stay. No change notification is sent from here.
     */
    public void setItems(List<PriceRemindBook> items) {
        if (items != null) {
            if (this.items == null) {
                this.items = new ArrayList<PriceRemindBook>();
            }
            this.items.clear();
            this.items.addAll(items);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class PriceRemindViewHolder extends RecyclerView.ViewHolder {

        public PriceRemindItem item;

        public PriceRemindViewHolder(View itemView) {
            super(itemView);
            // The cast requires the item view to be a PriceRemindItem, which onCreateViewHolder
            // provides.
            item = (PriceRemindItem) itemView;
        }
    }

    private PriceRemindPresenter getPresenter() {
        return presenter;
    }

}
