package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The ad module's file reads and writes; a write goes to a temporary file that then takes the name.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    /** The file's UTF-8 text, or null when it can't be read. */
    public static String readString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeBytes(byte[] bytes, String path) {
        File file = new File(path);
        File temp = new File(path + ".tmp");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }
}
