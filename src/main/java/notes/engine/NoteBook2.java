package notes.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A handwritten notebook as it lies in its folder: the meta file (its pages in order and its
 * optional files) and the resource table (picture md5, or page name for a page's base picture,
 * to the picture's file).
 */
public class NoteBook2 {
    public String dirName;
    public NoteBookMeta meta;
    public Map<String, String> resources = new HashMap<>();
    public Map<String, String> info;
    public String content;

    public static class NoteBookMeta {
        public String title;
        public String bookName;
        public long size;
        public String author;
        public long modifiedAt;
        public int version;
        public String fixName;
        public List<String> pageNames;
        public String pagesFile;
        public String infoFile;
        public String contentFile;
    }

    public NoteBookMeta getMeta() {
        return meta;
    }

    public void setMeta(NoteBookMeta meta) {
        this.meta = meta;
    }

    public String resolvePath(String name) {
        return dirName + "/" + name;
    }

    public String getDirPath() {
        return dirName;
    }

    public String getBookFileName() {
        return meta.fixName;
    }

    public int getPageCount() {
        return meta == null || meta.pageNames == null ? 0 : meta.pageNames.size();
    }

    /** The name of page 1 to getPageCount(); null for another number. */
    public String getPageName(int pageIndex) {
        return pageIndex < 1 || pageIndex > getPageCount() ? null : meta.pageNames.get(pageIndex - 1);
    }

    public int getPageIndex(String pageName) {
        return meta == null || meta.pageNames == null ? -1 : meta.pageNames.indexOf(pageName) + 1;
    }

    public String getPageData(String pageName) {
        return resolvePath(pageName);
    }

    /** The page's base picture, from the resource table; null when it has none. */
    public String getResName(String pageName) {
        return resources == null ? null : resources.get(pageName);
    }
}
