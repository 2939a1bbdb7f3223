package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers over path strings.
 */
public class FILE {

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Copies the stream into the file, creating its folder, and closes the stream. Returns the
     * count of bytes written, or -1 on failure.
     */
    public static long copy(InputStream in, String dstPath) {
        File dst = new File(dstPath);
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        long total = 0;
        try (InputStream src = in; FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        } catch (IOException e) {
            LOG.e(e);
            return -1;
        }
        return total;
    }

    public static boolean rename(String srcPath, String dstPath) {
        File dst = new File(dstPath);
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        return new File(srcPath).renameTo(dst);
    }

    /** The file name without folder and extension ("/a/b.txt" gives "b"); "" for null. */
    public static String getNameNoPostfix(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension without the dot, "" when there is none. */
    public static String getExt(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    /** Deletes the folder with all it holds. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /** The file's text (UTF-8), or null when it can't be read. */
    /** The file's text; null when it can't be read. */
    public static String read(String path) {
        return readPathContent(path);
    }

    /** The folder the file lies in. */
    public static String getDirName(String path) {
        return new File(path).getParent();
    }

    /** The file's name with its extension. */
    public static String getNameFix(String path) {
        return new File(path).getName();
    }

    public static String readPathContent(String path) {
        if (!isExist(path)) {
            return null;
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    /** Writes the text (UTF-8) over the file, creating its folder. */
    public static boolean writePathContent(String path, String content) {
        return copy(new java.io.ByteArrayInputStream(content.getBytes(java.nio.charset.StandardCharsets.UTF_8)), path) >= 0;
    }

    /** Creates the folder that the file goes in. */
    public static boolean createDirWithFile(String path) {
        File parent = new File(path).getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /** Deletes the file, if there is one; a failure is only logged. */
    public static void deleteFileSafe(File file) {
        try {
            if (file != null && file.exists() && !file.delete()) {
                LOG.E("FILE", "can't delete " + file);
            }
        } catch (SecurityException e) {
            LOG.e(e);
        }
    }

    /** The file's size in bytes, 0 when it doesn't exist. */
    public static long getSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static boolean isDirExist(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** The sub-folder with the highest number as its name, or null when there is none. */
    public static String getMaxVersionDir(String dir) {
        File[] files = new File(dir).listFiles();
        String max = null;
        long maxVersion = -1;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory() && files[i].getName().matches("\\d{1,18}") && Long.parseLong(files[i].getName()) > maxVersion) {
                maxVersion = Long.parseLong(files[i].getName());
                max = files[i].getAbsolutePath();
            }
        }
        return max;
    }

    public static boolean createEmptyFile(String path) {
        try {
            return createDirWithFile(path) && (new File(path).exists() || new File(path).createNewFile());
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    /** The folder of an event log (under the app's cache). */
    public static String getEventDir(String name) {
        return com.torbedor.iReader.app.PATH.getCacheDir() + name + "/";
    }
}
