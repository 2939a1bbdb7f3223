package lit.reader;

import com.torbedor.iReader.JNI.parser.ChapterItem;

/**
 * A row of a CHM book's contents: a page (its path in the archive) or a group of rows.
 */
public class ChapterNode extends ChapterItem {
    /** The row that leads up to the parent folder. */
    public static final ChapterNode PARENT = new ChapterNode("..", "..", true);

    public String mPath;
    public boolean mDir;

    public ChapterNode(String name, String path, boolean dir) {
        mName = name;
        mPath = path;
        mDir = dir;
    }

    public String getPath() {
        return mPath;
    }

    /** What tells two rows apart: the path, and the name for a group without one. */
    public String getKey() {
        return mPath != null ? mPath : mName;
    }

    public boolean isGroup() {
        return mDir;
    }
}
