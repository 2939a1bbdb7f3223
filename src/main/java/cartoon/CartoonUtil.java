package cartoon;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Cartoon (comic) helpers: which books are cartoons, their local chapter counts, and opening one in
 * the cartoon reader.
 */
public class CartoonUtil {
    /** The book catalogue type of a cartoon. */
    public static final int CATALOG_TYPE_CARTOON = 1;
    /** The shelf marks a cartoon by this value in its downtotalsize column. */
    public static final int CARTOON_DOWN_TOTAL_SIZE = 4369;
    public static final String CARTOON_ACTIVITY = "com.torbedor.iReader.cartoon.ui.ActivityCartoon";

    public static boolean isCartoonType(int catalogType) {
        return catalogType == CATALOG_TYPE_CARTOON;
    }

    public static boolean isCartoon(int downTotalSize) {
        return downTotalSize == CARTOON_DOWN_TOTAL_SIZE;
    }

    /**
     * Opens the cartoon reader at the given chapter (paint) and page, as it reads them from its
     * extras.
     */
    public static void openCartoon(String cartoonId, int paintId, int pageId) {
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent();
        intent.setClassName(context, CARTOON_ACTIVITY);
        intent.putExtra("cartoonId", cartoonId);
        intent.putExtra("paintId", paintId);
        intent.putExtra("pageId", pageId);
        if (APP.getCurrActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The number of chapters kept locally for the cartoon, as the cartoon book keeps it in its
     * shelf row when its chapter list arrives; 0 when unknown.
     */
    public static int getChapterCount(String cartoonId) {
        BookItem book = DBAdapter.getInstance().queryBookID(parseId(cartoonId));
        return book == null ? 0 : book.mChapterCount;
    }

    /**
     * An epub that is a downloaded cartoon opens in the cartoon reader. No cartoon is stored as an
     * epub until the cartoon reader's own issue brings that format, so every epub goes on to the
     * text reader.
     */
    public static boolean tryOpenCartoonEpub(String path) {
        return false;
    }

    /**
     * A cartoon's read position: its chapter (paint) and page, as saveReadPosition writes them, at
     * [0] and [1]. A book not read yet, or a position that is not one, starts at chapter 1, page 1.
     */
    public static int[] parsePosition(String position) {
        int[] indexes = {1, 1};
        String[] parts = position == null ? new String[0] : position.split(",");
        for (int i = 0; i < 2 && i < parts.length; i++) {
            int value = parseId(parts[i].trim());
            if (value > 0) {
                indexes[i] = value;
            }
        }
        return indexes;
    }

    /** Keeps the book's read position as "chapter,page". */
    public static void saveReadPosition(BookItem book, int chapterIndex, int pageIndex) {
        if (book == null) {
            return;
        }
        book.mReadPosition = chapterIndex + "," + pageIndex;
        if (book.mID > 0) {
            DBAdapter.getInstance().updateBook(book);
        }
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether the shelf's downtotalsize marks a downloaded cartoon. */
    public static boolean isDownloadSizeValid(int downTotalSize) {
        return isCartoon(downTotalSize);
    }

    /** The cover of a cartoon kept at its read position's chapter folder. */
    public static String getCoverPath(String readPosition) {
        return com.torbedor.iReader.app.PATH.getCoverDir() + "cartoon_" + readPosition + ".jpg";
    }
}
