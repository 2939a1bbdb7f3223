package adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

/**
 * A comic's chapters: name, the one being read marked, price if it is to be bought, and whether it
 * is downloaded (or how far its download is). Each row is tagged with its chapter.
 */
public class ChapterAdapter extends TextRowAdapter<CartoonPaint> {
    public int readingChapterId;

    public ChapterAdapter(Context context, int readingChapterId) {
        super(context);
        this.readingChapterId = readingChapterId;
    }

    public void setReadingChapterId(int readingChapterId) {
        this.readingChapterId = readingChapterId;
    }

    @Override
    public void bindRow(TextView row, CartoonPaint chapter) {
        updateItem(row, chapter, null);
    }

    /** Shows the row of {@code chapter}, with its download's progress when one is given. */
    public void updateItem(View view, CartoonPaint chapter, DOWNLOAD_INFO info) {
        TextView row = (TextView) view;
        String state;
        if (FILE.isExist(PATH.getPaintPath(chapter.mCartoonId, String.valueOf(chapter.mPaintId)))) {
            state = context.getString(R.string.cartoon_chapter_downloaded);
        } else if (info != null && info.fileTotalSize > 0) {
            state = (info.fileCurrSize * 100L / info.fileTotalSize) + "%";
        } else if (!chapter.isFree()) {
            state = context.getString(R.string.cartoon_chapter_price, chapter.mPrice);
        } else {
            state = "";
        }
        row.setText(chapter.mPaintName + (state.length() == 0 ? "" : "  " + state));
        row.setTextColor(chapter.mPaintId == readingChapterId ? context.getResources().getColor(R.color.cartoon_chapter_reading) : 0xFF222222);
    }
}
