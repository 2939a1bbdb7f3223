package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native book layout core (JNI), which is not rebuilt: it lays a book's text out
 * plainly, a .txt as one chapter, in pages of whole lines that fit the size it is given, and
 * answers the page that shows and the read position ("chapter:offset", as core.createPosition
 * writes it).
 */
public class LayoutCore {
    private String text;
    private Book_Property property;
    private final List<Integer> pageStarts = new ArrayList<>();
    private int page;
    private int charsPerLine = 20;
    private int linesPerPage = 20;

    /** Reads the book's file; 0 when it opened, else 1. The dir of a book's parts is unused here. */
    public int openBook(String path, String bookDir) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            text = new String(bytes, 0, read, StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
        } catch (IOException e) {
            text = null;
            return 1;
        }
        property = new Book_Property();
        String name = file.getName();
        property.mBookName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        return 0;
    }

    public boolean isBookOpened() {
        return text != null;
    }

    public Book_Property getBookProperty() {
        return property;
    }

    /** The page's size in text: the view's size over the text's size. */
    public void setLayout(int width, int height, int textSize) {
        charsPerLine = Math.max(1, width / textSize);
        linesPerPage = Math.max(1, height / (textSize * 3 / 2));
        pageStarts.clear();
    }

    private void layout() {
        if (!pageStarts.isEmpty() || text == null) {
            return;
        }
        int offset = 0;
        do {
            pageStarts.add(offset);
            int lines = 0;
            while (lines < linesPerPage && offset < text.length()) {
                int end = text.indexOf('\n', offset);
                end = end < 0 ? text.length() : end;
                offset = end - offset > charsPerLine ? offset + charsPerLine : end + 1;
                lines++;
            }
        } while (offset < text.length());
    }

    /** Shows the page that holds the position's offset; false for a position out of the text. */
    public boolean openPosition(String position, int offset) {
        layout();
        String[] parts = position == null ? new String[0] : position.split(":");
        int at;
        try {
            at = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return false;
        }
        if (text == null || at < 0 || at > text.length()) {
            return false;
        }
        page = 0;
        while (page + 1 < pageStarts.size() && pageStarts.get(page + 1) <= at) {
            page++;
        }
        return true;
    }

    public String getPageContent() {
        layout();
        if (text == null) {
            return "";
        }
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text.length();
        return text.substring(pageStarts.get(page), end);
    }

    public boolean onNextPage() {
        layout();
        if (page + 1 >= pageStarts.size()) {
            return false;
        }
        page++;
        return true;
    }

    public boolean onPrevPage() {
        if (page == 0) {
            return false;
        }
        page--;
        return true;
    }

    /** The position of the page that shows. */
    public String getPosition() {
        layout();
        return core.createPosition(0, pageStarts.isEmpty() ? 0 : pageStarts.get(page), false);
    }

    /** How far into the text the page that shows ends, 0 to 1. */
    public float getPositionPercent() {
        layout();
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text.length();
        return end / (float) text.length();
    }

    public void close() {
        text = null;
        pageStarts.clear();
    }
}
