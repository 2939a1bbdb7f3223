/*
 * Turns an .hhc sitemap into a flat list of contents rows by scanning its text with two regular
 * expressions rather than an HTML parser. ul and /ul tags move a depth counter, an object tag
 * clears the pending name and page, param tags fill them in, and the closing /object tag adds one
 * ChapterNode when a name was seen.
 */
package lit.reader;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The contents of a CHM book, read from its .hhc file: one row for each sitemap object, its depth
 * the number of lists around it; an object without a page is a group.
 */
public class ChmIndex {
    private static final Pattern TAG = Pattern.compile("<\\s*(/?ul|object|/object|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("(name|value)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    private final ArrayList<ChapterItem> chapters = new ArrayList<ChapterItem>();

    public ArrayList<ChapterItem> getChapters() {
        return chapters;
    }

    /** Reads the .hhc file, in the archive's charset. */
    public void load(String hhcPath, String charset) throws IOException {
        chapters.clear();
        String text = new String(Files.readAllBytes(new File(hhcPath).toPath()), Charset.forName(charset));
        Matcher m = TAG.matcher(text);
        int depth = 0;
        String name = null;
        String local = null;
        while (m.find()) {
            String tag = m.group(1).toLowerCase();
            if (tag.equals("ul")) {
                depth++;
            } else if (tag.equals("/ul")) {
                depth--;
            } else if (tag.equals("object")) {
                name = null;
                local = null;
            } else if (tag.equals("param")) {
                String key = null;
                String value = null;
                Matcher a = ATTR.matcher(m.group(2));
                while (a.find()) {
                    // Exactly one of groups 3, 4 and 5 is set: the double-quoted, single-quoted or
                    // bare value.
                    String v = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
                    if (a.group(1).equalsIgnoreCase("name")) {
                        key = v;
                    } else {
                        value = v;
                    }
                }
                // Only the first Name of an object counts, while a later Local replaces an earlier
                // one.
                if ("Name".equalsIgnoreCase(key) && name == null) {
                    name = value;
                } else if ("Local".equalsIgnoreCase(key)) {
                    local = value;
                }
            } else if (name != null) {
                // An object without a Local param has a null path and becomes a group row.
                ChapterNode node = new ChapterNode(name, local, local == null);
                // An object inside one list gets level 0 and inside two nested lists level 1; one
                // outside any list is clamped to 0 too.
                node.mLevel = Math.max(depth - 1, 0);
                node.mId = chapters.size();
                chapters.add(node);
                // Clearing the name keeps another /object without a new name from adding the row
                // twice.
                name = null;
            }
        }
    }

    public void release() {
        chapters.clear();
    }
}
