package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stands in for the native book layout core (JNI), which is not rebuilt: it lays a book's text out
 * plainly, in pages of whole lines that fit the size it is given, and answers the page that shows
 * and the read position ("chapter:offset", as core.createPosition writes it). A .txt is one
 * chapter; an EPUB is read with java.util.zip (container, OPF, spine, title, author), each spine
 * item a chapter with its markup stripped, and its entries are its resources (an online EBK3 book,
 * .ebk3, is read the same way). A serialized EPUB's header names its book ("serialized epub ID
 * NAME"): its chapter list gives the count, and the chapters on the device are its chapter files.
 * When the last page of a chapter shows, it asks its chapter-patch callback once for that
 * chapter's block; a block handed back is laid out, its markup stripped (lines broken where block
 * elements open and close), on pages of its own after the chapter's end.
 */
public class LayoutCore extends core {
    private final List<String> chapters = new ArrayList<>();
    private String zipPath;
    private Book_Property property;
    private final List<Integer> pageStarts = new ArrayList<>();
    private int chapter;
    private int page;
    private int charsPerLine = 20;
    private int linesPerPage = 20;
    private com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback chapterPatchLoadCallback;
    /** The blocks handed back, by chapter; the chapters asked for, so that each is asked once. */
    public final Map<Integer, com.torbedor.iReader.JNI.ui.JNIChapterPatchItem> chapterPatches = new HashMap<>();
    private final java.util.Set<Integer> patchesAsked = new java.util.HashSet<>();

    /** Reads the book's file; 0 when it opened, else 1. The dir of a book's parts is unused here. */
    public int openBook(String path, String bookDir) {
        chapters.clear();
        pageStarts.clear();
        chapterPatches.clear();
        patchesAsked.clear();
        chapter = 0;
        page = 0;
        String lower = path.toLowerCase();
        property = lower.endsWith(".epub") || lower.endsWith(".ebk3") ? openEpub(path) : openText(path);
        if (property == null) {
            property = openSerialized(path);
        }
        return property == null ? 1 : 0;
    }

    private Book_Property openText(String path) {
        try (InputStream in = new FileInputStream(path)) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            chapters.add(text.startsWith("\uFEFF") ? text.substring(1) : text);
        } catch (IOException e) {
            return null;
        }
        Book_Property p = new Book_Property();
        String name = new File(path).getName();
        p.mBookName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        return p;
    }

    private Book_Property openSerialized(String path) {
        String header;
        try (InputStream in = new FileInputStream(path)) {
            header = new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        Matcher m = Pattern.compile("^serialized epub (\\d+) ?(.*)").matcher(header);
        if (!m.find()) {
            return null;
        }
        Book_Property p = new Book_Property();
        p.mBookId = Integer.parseInt(m.group(1));
        p.mBookName = m.group(2);
        p.mBookType = 24;
        String count = null;
        try (InputStream in = new FileInputStream(PATH.getChapListPathName_New(p.mBookId))) {
            count = first("<totalRecord>(\\d+)</totalRecord>", new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // no chapter list: no chapters
        }
        for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
            chapters.add(readChapter(PATH.getSerializedEpubChapPathName(p.mBookId, i + 1)));
        }
        return chapters.isEmpty() ? null : p;
    }

    /** A chapter file's text; null when it is not on the device. */
    private static String readChapter(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            throw new IOException("no entry " + name);
        }
        try (InputStream in = zip.getInputStream(e)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static String first(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The OPF's path in the zip, from META-INF/container.xml. */
    private static String opfPath(ZipFile zip) throws IOException {
        String path = first("full-path\\s*=\\s*\"([^\"]+)\"", entry(zip, "META-INF/container.xml"));
        if (path == null) {
            throw new IOException("no rootfile");
        }
        return path;
    }

    /** Manifest ids to hrefs, relative to the zip's root. */
    private static Map<String, String> manifest(String opf, String base) {
        Map<String, String> items = new HashMap<>();
        Matcher m = Pattern.compile("<item\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(opf);
        while (m.find()) {
            String id = first("\\bid\\s*=\\s*\"([^\"]+)\"", m.group());
            String href = first("\\bhref\\s*=\\s*\"([^\"]+)\"", m.group());
            if (id != null && href != null) {
                items.put(id, base + href);
            }
            if (href != null && m.group().contains("cover-image")) {
                items.put(" cover", base + href);
            }
        }
        return items;
    }

    private static String stripMarkup(String html) {
        String body = html.replaceAll("(?is)<head.*?</head>", "");
        body = body.replaceAll("(?i)</?(p|div|h[1-6]|li|tr)\\b[^>]*>|<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        body = body.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
        return body.replaceAll("[ \\t\\r]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
    }

    private Book_Property openEpub(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            String opfPath = opfPath(zip);
            String opf = entry(zip, opfPath);
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Map<String, String> items = manifest(opf, base);
            Matcher spine = Pattern.compile("<itemref\\b[^>]*idref\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(opf);
            while (spine.find()) {
                String href = items.get(spine.group(1));
                if (href != null && zip.getEntry(href) != null) {
                    chapters.add(stripMarkup(entry(zip, href)));
                }
            }
            if (chapters.isEmpty()) {
                return null;
            }
            zipPath = path;
            Book_Property p = new Book_Property();
            p.mBookName = first("<dc:title[^>]*>(.*?)</dc:title>", opf);
            p.mBookAuthor = first("<dc:creator[^>]*>(.*?)</dc:creator>", opf);
            p.mBookType = path.toLowerCase().endsWith(".ebk3") ? 10 : 5;
            // A store book's id is its numeric identifier.
            String id = first("<dc:identifier[^>]*>\\s*(\\d{1,9})\\s*</dc:identifier>", opf);
            p.mBookId = id == null ? 0 : Integer.parseInt(id);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the EPUB's cover image (the manifest's cover-image, or the item its cover meta names) to the path. */
    public static boolean extractCover(String bookPath, String coverPath) {
        try (ZipFile zip = new ZipFile(bookPath)) {
            String opfPath = opfPath(zip);
            String opf = entry(zip, opfPath);
            Map<String, String> items = manifest(opf, opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "");
            String href = items.get(" cover");
            if (href == null) {
                href = items.get(first("<meta\\s+name\\s*=\\s*\"cover\"\\s+content\\s*=\\s*\"([^\"]+)\"", opf));
            }
            ZipEntry e = href == null ? null : zip.getEntry(href);
            if (e == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(e); java.io.OutputStream out = new java.io.FileOutputStream(coverPath)) {
                out.write(readAll(in));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The property of a book file not opened (this core reads none from a file): null. */
    public static Book_Property getFileBookProperty(String path) {
        return null;
    }

    public boolean isBookOpened() {
        return property != null;
    }

    public Book_Property getBookProperty() {
        return property;
    }

    public void setChapterPatchLoadCallback(com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback callback) {
        chapterPatchLoadCallback = callback;
    }

    /** The block to lay out after the chapter's end; the chapter is laid out again with it. */
    public void addChapterPatch(int chapterIndex, com.torbedor.iReader.JNI.ui.JNIChapterPatchItem item) {
        chapterPatches.put(chapterIndex, item);
        if (chapterIndex == chapter) {
            pageStarts.clear();
        }
    }

    /** A cover page from a file of the cover dir; the plain layout shows the book's own pages only. */
    public void insertCover(int kind, String coverPagePath) {
    }

    /** The download page of a trial EPUB; the plain layout shows the book's own pages only. */
    public void insertEpubDownload(String pagePath, String link) {
    }

    /** The bytes of an entry of the EPUB's zip, whole; null when there is none. */
    public InputStream createResStream(String path) {
        if (zipPath == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry e = zip.getEntry(path.startsWith("/") ? path.substring(1) : path);
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return new ByteArrayInputStream(readAll(in));
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The page's size in text: the view's size over the text's size, with room for the screen's bars. */
    public void setLayout(int width, int height, int textSize) {
        charsPerLine = Math.max(1, width / textSize);
        linesPerPage = Math.max(1, height / (textSize * 2));
        pageStarts.clear();
    }

    private String text() {
        String text = chapters.get(chapter) == null ? "" : chapters.get(chapter);
        com.torbedor.iReader.JNI.ui.JNIChapterPatchItem patch = chapterPatches.get(chapter);
        return patch == null ? text : text + "\n" + stripMarkup(new String(patch.content, StandardCharsets.UTF_8));
    }

    private void layout() {
        if (!pageStarts.isEmpty() || property == null) {
            return;
        }
        String text = text();
        int chapterEnd = chapters.get(chapter) == null ? 0 : chapters.get(chapter).length();
        int offset = 0;
        do {
            pageStarts.add(offset);
            // A chapter's patch starts a page of its own.
            int pageLimit = offset < chapterEnd ? chapterEnd : text.length();
            int lines = 0;
            while (lines < linesPerPage && offset < pageLimit) {
                int end = text.indexOf('\n', offset);
                end = end < 0 ? text.length() : end;
                offset = end - offset > charsPerLine ? offset + charsPerLine : end + 1;
                lines++;
            }
        } while (offset < text.length());
    }

    /** Shows the page that holds the position's offset; false for a position out of the book. */
    public boolean openPosition(String position, int offset) {
        String[] parts = position == null ? new String[0] : position.split(":");
        int chap;
        int at;
        try {
            chap = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
            at = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return false;
        }
        if (property == null || chap < 0 || chap >= chapters.size() || at < 0 || at > (chapters.get(chap) == null ? 0 : chapters.get(chap).length())) {
            return false;
        }
        chapter = chap;
        pageStarts.clear();
        layout();
        page = 0;
        while (page + 1 < pageStarts.size() && pageStarts.get(page + 1) <= at) {
            page++;
        }
        return true;
    }

    public String getPageContent() {
        if (property == null) {
            return "";
        }
        layout();
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text().length();
        String content = text().substring(pageStarts.get(page), end);
        if (page + 1 == pageStarts.size() && chapterPatchLoadCallback != null && patchesAsked.add(chapter)) {
            chapterPatchLoadCallback.loadChapterPatch(chapter);
        }
        return content;
    }

    /** The next page, in the next chapter after a chapter's last; false at the book's end. */
    public boolean onNextPage() {
        layout();
        if (page + 1 < pageStarts.size()) {
            page++;
        } else if (chapter + 1 < chapters.size()) {
            chapter++;
            page = 0;
            pageStarts.clear();
        } else {
            return false;
        }
        return true;
    }

    public boolean onPrevPage() {
        if (page > 0) {
            page--;
        } else if (chapter > 0) {
            chapter--;
            pageStarts.clear();
            layout();
            page = pageStarts.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** The position of the page that shows. */
    public String getPosition() {
        layout();
        // On a patch's page, the chapter's end.
        return core.createPosition(chapter, pageStarts.isEmpty() ? 0 : Math.min(pageStarts.get(page), chapters.get(chapter) == null ? 0 : chapters.get(chapter).length()), false);
    }

    /** How far into the book the page that shows ends, 0 to 1, by chapters and offset. */
    public float getPositionPercent() {
        layout();
        if (property == null) {
            return 0;
        }
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text().length();
        return (chapter + (text().isEmpty() ? 1 : end / (float) text().length())) / chapters.size();
    }

    private com.torbedor.iReader.JNI.ui.JNIChapterTWSDataCallback twsDataCallback;

    public void setTwsDataCallback(com.torbedor.iReader.JNI.ui.JNIChapterTWSDataCallback callback) {
        twsDataCallback = callback;
    }

    public int getChapterIndex() {
        return chapter;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /**
     * Listen mode: asks the callback for the chapter's timing and gives each record the text of
     * its paragraph (the chapter's lines, from 0); null when there is none.
     */
    public List<com.torbedor.iReader.JNI.engine.JNITwsJsonData> loadChapterTws(int chapterIndex) {
        if (twsDataCallback == null || chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return null;
        }
        List<com.torbedor.iReader.JNI.engine.JNITwsJsonData> data = twsDataCallback.loadChapterTWSData(chapterIndex);
        String[] paragraphs = chapters.get(chapterIndex).split("\n");
        for (int i = 0; data != null && i < data.size(); i++) {
            int index = data.get(i).paraIndex;
            data.get(i).content = index >= 0 && index < paragraphs.length ? paragraphs[index] : "";
        }
        return data;
    }

    /** Turns to the page of the chapter that holds the text; false when it is not there. */
    public boolean showText(int chapterIndex, String content) {
        if (property == null || chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return false;
        }
        int at = content == null || content.isEmpty() ? -1 : chapters.get(chapterIndex).indexOf(content);
        return at >= 0 && openPosition(chapterIndex + ":" + at, 0);
    }

    /** The contents row of the chapter (counted from 0): its first line, or its number when it is not there. */
    public ChapterItem getCatalogItem(int index) {
        String text = index >= 0 && index < chapters.size() ? chapters.get(index) : null;
        String name = text == null ? "" : text.trim().split("\n")[0];
        return new ChapterItem(index, name.isEmpty() ? "Chapter " + (index + 1) : name.length() > 30 ? name.substring(0, 30) : name, 0);
    }

    @Override
    public ChapterItem getCatalogItemCur() {
        return property == null ? null : getCatalogItem(chapter);
    }

    /** Whether the chapter's text is in the book (a chapter of an online book may not be). */
    public boolean hasCatalogChapter(int index) {
        return index >= 0 && index < chapters.size() && chapters.get(index) != null;
    }

    public boolean isMissingChap(int index) {
        return !hasCatalogChapter(index);
    }

    /** Puts a chapter file (named by its index; a serialized EPUB's, type 24, by its chapter id from 1) into the book. */
    public void appendChap(String path, int type, Object extra) {
        String name = new File(path).getName();
        int index = Integer.parseInt(name.substring(0, name.indexOf('.'))) - (type == 24 ? 1 : 0);
        while (chapters.size() <= index) {
            chapters.add(null);
        }
        chapters.set(index, readChapter(path));
    }

    /** A fine book's pages would be laid out finer; the plain layout is the same. */
    public void setFineBook(boolean fine) {
    }
}
