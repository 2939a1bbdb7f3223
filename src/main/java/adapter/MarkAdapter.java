package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import cartoon.CartoonUtil;

/** A comic's bookmarks: the chapter's name and the page; each row is tagged with its bookmark. */
public class MarkAdapter extends BaseAdapter {
    public final Context context;
    public final String cartoonId;
    public List<BookMark> data = new ArrayList<>();

    public MarkAdapter(Context context, String cartoonId) {
        this.context = context;
        this.cartoonId = cartoonId;
    }

    public void setData(List<BookMark> data) {
        this.data = data == null ? new ArrayList<BookMark>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public BookMark getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 28, 32, 28);
        BookMark mark = getItem(position);
        row.setTag(R.id.tag_key, mark);
        int[] place = CartoonUtil.decodePosition(mark.mPositon);
        row.setText(context.getString(R.string.cartoon_mark_row, mark.mSummary == null ? "" : mark.mSummary, place[1]));
        return row;
    }
}
