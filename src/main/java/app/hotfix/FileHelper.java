/*
 * Filesystem and reflection helpers for the hotfix loader. deleteOldVersion combines them: it
 * reads a version name from the old path-info file, checks it with isValidPath and only then
 * removes that version's internal and external folders. getField and setField share findField,
 * which searches from the object's class upward.
 */
package app.hotfix;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The hotfix loader's file and reflection helpers.
 */
public class FileHelper {

    public static void ensureDir(String path) {
        new File(path).mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Whether the version names a folder: not empty, no separator and not "." or "..". */
    public static boolean isValidPath(String version) {
        return !TextUtils.isEmpty(version) && !version.contains("/") && !version.contains("\\")
                && !version.equals(".") && !version.equals("..");
    }

    public static String readText(String path) throws IOException {
        // Reads the whole file as UTF-8 and trims it, so a trailing newline after a version name
        // is dropped; a missing file throws.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    public static void writeText(String path, String text) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            // A null text is written as the word null; write errors are only printed, never
            // thrown.
            Files.write(file.toPath(), String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteDir(String path) {
        deleteRecursive(new File(path));
    }

    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Deletes the version that oldPathinfo names, and that file. */
    public static void deleteOldVersion(Context context) throws IOException {
        String oldInfo = HotfixManager.getVersionDir(context, HotfixManager.OLD_PATHINFO_FILE_NAME);
        String oldVersion = readText(oldInfo);
        // The check keeps a name such as .. or one holding a separator from pointing the deletes
        // outside the versions folder.
        if (isValidPath(oldVersion)) {
            deleteDir(HotfixManager.getVersionDirPath(context, oldVersion));
            deleteDir(HotfixManager.getExternalVersionDir(context, oldVersion));
        }
        // The info file goes even when the name fails the check; if readText threw above, nothing
        // is deleted.
        new File(oldInfo).delete();
    }

    /** The object's field of that name, declared in its class or a superclass; null when absent. */
    public static Object getField(Object target, String name) {
        Field field = findField(target, name);
        try {
            return field == null ? null : field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void setField(Object target, String name, Object value) {
        Field field = findField(target, name);
        try {
            if (field != null) {
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static Field findField(Object target, String name) {
        // The first class that declares the name wins, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }
}
