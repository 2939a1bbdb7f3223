package adapter;

import android.content.Context;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.cata.akmh.R;

import cartoon.CartoonUtil;

/** A comic's bookmarks: the chapter's name and the page; each row is tagged with its bookmark. */
public class MarkAdapter extends TextRowAdapter<BookMark> {
    public final String cartoonId;

    public MarkAdapter(Context context, String cartoonId) {
        super(context);
        this.cartoonId = cartoonId;
    }

    @Override
    public void bindRow(TextView row, BookMark mark) {
        int[] place = CartoonUtil.decodePosition(mark.mPositon);
        row.setText(context.getString(R.string.cartoon_mark_row, mark.mSummary == null ? "" : mark.mSummary, place[1]));
    }
}
