/*
 * Stores a chapter's token as UTF-8 text in a "<chapterId>.token" file under the book's cartoon
 * folder and reads it back trimmed.
 */
package drm;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A comic chapter's DRM token, kept beside the chapter once the server has unlocked it. */
public class BookDirUtil {

    public static String getTokenPath(int bookId, int chapterId) {
        // Example: book 12, chapter 3 gives getCartoonDir("12") followed by "3.token".
        return PATH.getCartoonDir(String.valueOf(bookId)) + chapterId + ".token";
    }

    /** The chapter's token; "" while it has none. */
    public static String getToken(int bookId, int chapterId) {
        File file = new File(getTokenPath(bookId, chapterId));
        // A missing file and an unreadable one both give "", so callers cannot tell them apart.
        if (!file.exists()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static void saveToken(int bookId, int chapterId, String token) {
        try {
            // Files.write replaces an existing file. On failure the path is deleted so a partly
            // written file is not read back as a token. A null token throws, because getBytes runs
            // before the write and only IOException is caught.
            Files.write(new File(getTokenPath(bookId, chapterId)).toPath(), token.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FILE.delete(getTokenPath(bookId, chapterId));
        }
    }
}
