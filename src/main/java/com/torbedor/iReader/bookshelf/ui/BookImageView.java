/*
 * Setters only store values and call invalidate or requestLayout; every draw is done in onDraw
 * from the fields. Cover images load lazily: setCover stores a path per slot, and the first draw
 * after a slot's bitmap has been cleared decodes it and caches it in covers. Slots 0 to 3 are the
 * folder's small covers and slot 4 is a single book's cover. onMeasure gives a 3:4 cover area,
 * plus a text band in grid mode. An attached OnDataListener hears edit-status changes, and folder
 * name or count changes.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import app.book.BookHolder;
import app.bookshelf.FolderDrawable;
import app.bookshelf.listener.FolderSelectionCallback;
import app.util.BitmapUtil;

/**
 * One shelf tile, drawn on its own canvas: a book's cover (its image file, or a placeholder with
 * the title) with its name and read progress below in the grid, or a folder with up to four small
 * covers, its name band and its book count; in edit mode a select mark.
 */
public class BookImageView extends View {

    /**
     * Normal draws no mark, Edit draws a hollow white ring, and Selected draws a filled red
     * circle.
     */
    public enum ImageStatus {
        Normal, Edit, Selected
    }

    /**
     * Told when the tile's edit status or its folder texts change, so that a list row around the
     * tile can show them.
     */
    public interface OnDataListener {
        void onStatusChanged(ImageStatus status);

        /**
         * The returned boolean is not read here.
         */
        boolean onTextChanged(CharSequence name, CharSequence countInfo);
    }

    /** The slot of a single book's cover; folders use slots 0 to 3. */
    public static final int SLOT_SINGLE = 10;

    public ImageStatus mImageStatus = ImageStatus.Normal;
    public OnDataListener onDataListener;
    /**
     * Called only by selectAllInFolder, with the folder's name.
     */
    public FolderSelectionCallback folderSelectAllListener;
    /** 1 list row, 2 grid. */
    public int itemViewType = 2;
    public boolean isFolder;
    /**
     * In plus mode the placeholder cover shows "+" instead of the name; the name line under a grid
     * tile still shows name.
     */
    public boolean plusMode;
    public String name = "";
    public String readPosition = "";
    public String folderName = "";
    public int bookInFoldCount;
    /**
     * The red count badge appears only when this is above 0 and the status is not Normal.
     */
    public int folderSelectedCount;
    /**
     * In folder drawing only the size of this list matters: it caps the small covers at min(4,
     * size). The pictures themselves come from slots 0 to 3.
     */
    public final List<BookHolder> books = new ArrayList<>();
    /**
     * Five slots: 0 to 3 for a folder's small covers, 4 for SLOT_SINGLE. A null entry in covers
     * means the next draw decodes coverPaths again.
     */
    public final String[] coverPaths = new String[5];
    public final int[] coverTypes = new int[5];
    public final Bitmap[] covers = new Bitmap[5];
    public Drawable folderBackground;
    /** The moving wave on the cover of the voice book playing. */
    public voice.wave.VoiceWaveDrawable voiceWave;
    public FolderDrawable classfyNameDrawable;

    /**
     * One paint is shared by every draw step, so steps that change its style must set it back.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public BookImageView(Context context) {
        this(context, null);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same 12sp size serves the name, progress, count, badge and placeholder title.
        textPaint.setTextSize(Util.sp2px(context, 12));
    }

    /** Drops what the tile showed, before it shows another item. */
    public void recycle() {
        // Cover paths, cover types, voiceWave, the folder background and the select-all listener
        // are not reset; only the bitmaps are dropped.
        onDataListener = null;
        isFolder = false;
        plusMode = false;
        name = "";
        readPosition = "";
        folderName = "";
        bookInFoldCount = 0;
        folderSelectedCount = 0;
        mImageStatus = ImageStatus.Normal;
        classfyNameDrawable = null;
        clearBookViews();
        refreshCover();
    }

    public void setOnDataListener(OnDataListener listener) {
        this.onDataListener = listener;
    }

    public void setOnFolderSelectAllListener(FolderSelectionCallback listener) {
        this.folderSelectAllListener = listener;
    }

    /**
     * Selects (or, when all are selected, unselects) every book of this folder tile.
     */
    public void selectAllInFolder() {
        // Does nothing on a book tile or when no listener is set.
        if (isFolder && folderSelectAllListener != null) {
            folderSelectAllListener.selectFolderBooks(folderName);
        }
    }

    public void setItemViewType(int type) {
        this.itemViewType = type;
        // requestLayout is needed because onMeasure adds the 36dp text band only for type 2.
        requestLayout();
    }

    public void setFolderBackground(int resId) {
        this.folderBackground = getResources().getDrawable(resId, null);
    }

    public void setmClassfyNameDrawable(FolderDrawable drawable) {
        this.classfyNameDrawable = drawable;
        invalidate();
    }

    public void setFolder(boolean folder) {
        this.isFolder = folder;
        invalidate();
    }

    public void setPlusMode(boolean plus) {
        this.plusMode = plus;
        invalidate();
    }

    public void setName(CharSequence text) {
        // null becomes "", which drawLine then skips.
        this.name = text == null ? "" : text.toString();
        invalidate();
    }

    public void setReadPosition(String position) {
        this.readPosition = position == null ? "" : position;
        invalidate();
    }

    public void setFolderName(String folder) {
        this.folderName = folder == null ? "" : folder;
        // The listener hears only about folder tiles; a book tile just redraws.
        notifyTexts();
        invalidate();
    }

    public void setBookInFoldCount(int count) {
        this.bookInFoldCount = count;
        notifyTexts();
        invalidate();
    }

    public void setFolderSelectedBookCounts(int count) {
        this.folderSelectedCount = count;
        // Unlike the name and the count, this change is not passed to the listener.
        invalidate();
    }

    public void setmImageStatus(ImageStatus status) {
        this.mImageStatus = status;
        if (onDataListener != null) {
            // The listener is told on every call, even when the status is unchanged.
            onDataListener.onStatusChanged(status);
        }
        invalidate();
    }

    private void notifyTexts() {
        if (onDataListener != null && isFolder) {
            // The count text comes from the bookshelf_folder_count resource with bookInFoldCount
            // filled in.
            onDataListener.onTextChanged(folderName, APP.getAppContext().getString(R.string.bookshelf_folder_count, bookInFoldCount));
        }
    }

    public void addBook(BookHolder book) {
        books.add(book);
    }

    public BookHolder getBookAt(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < books.size() ? books.get(index) : null;
    }

    public void clearBookViews() {
        // Only the holders go; the cover slots keep their paths and bitmaps.
        books.clear();
    }

    /** Forgets the loaded cover images, so that the next draw loads them again. */
    public void refreshCover() {
        for (int i = 0; i < covers.length; i++) {
            covers[i] = null;
        }
        invalidate();
    }

    /**
     * Sets the cover of a slot (0 to 3 in a folder, 10 for a single book): the image file at the
     * path, or a placeholder of the cover type when there is none.
     */
    public void setCover(Context context, int slot, int coverType, String path, boolean coverUpdated, boolean animate,
                         boolean newChapter, boolean playingVoice) {
        // SLOT_SINGLE (10) maps to index 4 and slots 0 to 3 keep their number; anything else, such
        // as 5 or -1, is ignored.
        int index = slot == SLOT_SINGLE ? 4 : slot;
        if (index < 0 || index >= coverPaths.length) {
            return;
        }
        // The cached bitmap is dropped only when the path differs (TextUtils.equals also treats
        // two nulls as equal) or coverUpdated is set; the same path keeps it.
        if (!TextUtils.equals(coverPaths[index], path) || coverUpdated) {
            covers[index] = null;
        }
        coverPaths[index] = path;
        coverTypes[index] = coverType;
        // A wave is made only for slot 4, on the first playing call. After that, a call with
        // playingVoice false stops it but keeps the object.
        if (index == 4 && (playingVoice || voiceWave != null)) {
            if (voiceWave == null) {
                voiceWave = new voice.wave.VoiceWaveDrawable(this, 0);
            }
            if (playingVoice) {
                voiceWave.start();
            } else {
                voiceWave.stop();
            }
        }
        invalidate();
    }

    private Bitmap cover(int index) {
        // A missing file leaves the slot null, so each later draw checks the file again and draws
        // the placeholder meanwhile.
        if (covers[index] == null && FILE.isExist(coverPaths[index])) {
            covers[index] = BitmapFactory.decodeFile(coverPaths[index]);
        }
        return covers[index];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width == 0) {
            // A width of 0 falls back to 76dp.
            width = Util.dipToPixel2(76);
        }
        // The cover area is 3:4. For example, a width of 300 gives 400, plus 108 in grid mode if
        // dipToPixel2(36) gives 108, which is 508.
        int height = width * 4 / 3 + (itemViewType == 2 ? Util.dipToPixel2(36) : 0);
        // resolveSize lets an exact or at-most height from the parent override the computed one.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pad = Util.dipToPixel2(6);
        int textArea = itemViewType == 2 ? Util.dipToPixel2(36) : 0;
        // The cover is inset 6dp on every side; the max keeps it at least 1px tall when the view
        // is shorter than the text band and the padding.
        Rect coverRect = new Rect(pad, pad, getWidth() - pad, Math.max(pad + 1, getHeight() - textArea - pad));
        if (isFolder) {
            drawFolder(canvas, coverRect);
        } else {
            drawCover(canvas, coverRect, 4, plusMode ? "+" : name);
            // The wave is drawn only while playing, over the single cover.
            if (voiceWave != null && voiceWave.playing) {
                voiceWave.setBounds(coverRect);
                canvas.save();
                canvas.translate(coverRect.left, coverRect.top);
                voiceWave.draw(canvas);
                canvas.restore();
            }
        }
        if (itemViewType == 2) {
            textPaint.setColor(0xff181a22);
            // The first line's baseline is 14dp below the cover and the second's is 30dp below it,
            // both inside the 36dp band. The width excludes the padding on both sides.
            drawLine(canvas, isFolder ? folderName : name, coverRect.bottom + Util.dipToPixel2(14), getWidth() - 2 * pad);
            textPaint.setColor(0x99181a22);
            // Folders show their book count here and books show readPosition.
            drawLine(canvas, isFolder ? APP.getAppContext().getString(R.string.bookshelf_folder_count, bookInFoldCount) : readPosition,
                    coverRect.bottom + Util.dipToPixel2(30), getWidth() - 2 * pad);
        }
        // The mark shows in both Edit and Selected.
        if (mImageStatus != ImageStatus.Normal) {
            drawSelectMark(canvas, coverRect);
        }
    }

    private void drawFolder(Canvas canvas, Rect rect) {
        if (folderBackground != null) {
            folderBackground.setBounds(rect);
            folderBackground.draw(canvas);
        }
        int gap = Util.dipToPixel2(4);
        int band = Util.dipToPixel2(20);
        // A 2x2 grid with three gaps across and down. For example, a 200px wide area with a 12px
        // gap gives (200 - 36) / 2 = 82px per cover. The height also leaves room for the name band
        // at the bottom.
        int w = (rect.width() - 3 * gap) / 2;
        int h = (rect.height() - band - 3 * gap) / 2;
        // Fewer than four holders leave the remaining cells empty; cell i draws cover slot i.
        for (int i = 0; i < 4 && i < books.size(); i++) {
            int left = rect.left + gap + (i % 2) * (w + gap);
            int top = rect.top + gap + (i / 2) * (h + gap);
            drawCover(canvas, new Rect(left, top, left + w, top + h), i, null);
        }
        if (classfyNameDrawable != null) {
            classfyNameDrawable.setBounds(rect.left, rect.bottom - band, rect.right, rect.bottom);
            classfyNameDrawable.draw(canvas);
        }
        // The badge is a circle of diameter band in the top-left corner, with the count drawn over
        // it.
        if (folderSelectedCount > 0 && mImageStatus != ImageStatus.Normal) {
            paint.setColor(0xffe8554d);
            canvas.drawCircle(rect.left + band / 2f, rect.top + band / 2f, band / 2f, paint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(folderSelectedCount), rect.left + band / 4f, rect.top + band * 0.7f, textPaint);
        }
    }

    /** The cover image, or a placeholder coloured by its cover type with the title on it. */
    private void drawCover(Canvas canvas, Rect rect, int index, String title) {
        Bitmap bitmap = cover(index);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, paint);
            return;
        }
        // Voice books get a blue placeholder and every other cover type a tan one.
        paint.setColor(coverTypes[index] == BitmapUtil.COVER_TYPE_VOICE ? 0xff5b8bd9 : 0xffc9a66b);
        canvas.drawRect(rect, paint);
        if (!TextUtils.isEmpty(title)) {
            textPaint.setColor(Color.WHITE);
            // The title's baseline sits at one third of the cover height, ellipsized to the cover
            // width minus 8dp.
            drawLine(canvas, title, rect.top + rect.height() / 3, rect.width() - Util.dipToPixel2(8));
        }
    }

    private void drawSelectMark(Canvas canvas, Rect rect) {
        float r = Util.dipToPixel2(10);
        // The mark is a circle of diameter 2r, inset 4px from the cover's bottom-right corner.
        RectF mark = new RectF(rect.right - 2 * r - 4, rect.bottom - 2 * r - 4, rect.right - 4, rect.bottom - 4);
        paint.setStyle(mImageStatus == ImageStatus.Selected ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(mImageStatus == ImageStatus.Selected ? 0xffe8554d : 0xffffffff);
        canvas.drawOval(mark, paint);
        // Resetting to FILL keeps the covers and badge that later draws paint with this shared
        // paint filled.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawLine(Canvas canvas, String text, float baseline, int maxWidth) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Text too wide for maxWidth ends in an ellipsis, and x centres what is shown across the
        // whole view width, not only the cover.
        CharSequence shown = TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END);
        float x = (getWidth() - textPaint.measureText(shown, 0, shown.length())) / 2f;
        canvas.drawText(shown, 0, shown.length(), x, baseline, textPaint);
    }
}
