/*
 * Fills a list view from a List. getView reuses a recycled row only when it is a TextView, pads
 * it, tags it with its item and then hands it to the subclass's bindRow.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

/** A list of items shown one a text row; each row is tagged with its item and filled by bindRow. */
public abstract class TextRowAdapter<T> extends BaseAdapter {
    public final Context context;
    public List<T> data = new ArrayList<>();

    public TextRowAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<T> data) {
        // A null list becomes an empty one, so getCount and getItem never meet null.
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled view that is not a TextView is dropped, and a new row is made instead.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 28, 32, 28);
        T item = getItem(position);
        // Code that holds only the row finds its item under R.id.tag_key.
        row.setTag(R.id.tag_key, item);
        bindRow(row, item);
        return row;
    }

    /** Shows {@code item} in its row. */
    public abstract void bindRow(TextView row, T item);
}
