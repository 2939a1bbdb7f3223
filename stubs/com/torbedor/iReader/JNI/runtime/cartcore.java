package com.torbedor.iReader.JNI.runtime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the native comic page reader (its JNI face). A chapter file here is a plain
 * container of page images, as the stand-in server builds it: the 4 bytes "CART", the page count
 * (int), then each page as its length (int) and its image bytes. A chapter's head file is its
 * text. The DRM check is only this: a book opens, and an online page decodes, once a token is
 * set (0); without one both answer 405, as a chapter not unlocked.
 */
public class cartcore {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_TOKEN = 405;

    private final String path;
    private String token;
    private boolean tokenStatus;
    private RandomAccessFile file;

    public cartcore(String path) {
        this.path = path;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(boolean status) {
        this.tokenStatus = status;
    }

    private boolean hasToken() {
        return token != null && token.length() > 0;
    }

    public int openBook() {
        if (!hasToken()) {
            return STATUS_NO_TOKEN;
        }
        try {
            if (file == null) {
                file = new RandomAccessFile(path, "r");
            }
            return STATUS_OK;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Copies page pageIndex (1-based) into buf, at most bufSize bytes; gives the length, 0 when none. */
    public synchronized int getImageData(int pageIndex, int bufSize, byte[] buf) {
        if (file == null) {
            return 0;
        }
        try {
            file.seek(0);
            byte[] magic = new byte[4];
            file.readFully(magic);
            if (!"CART".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return 0;
            }
            int count = file.readInt();
            for (int i = 1; i <= count; i++) {
                int length = file.readInt();
                if (i == pageIndex) {
                    int n = Math.min(length, Math.min(bufSize, buf.length));
                    file.readFully(buf, 0, n);
                    return n;
                }
                file.seek(file.getFilePointer() + length);
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /** An online page's bytes are the image itself; they decode once a token is set. */
    public int decodeOnlinePage(int bookId, int chapterId, byte[] bytes) {
        return hasToken() ? STATUS_OK : STATUS_NO_TOKEN;
    }

    public static String decodeHeader(String headPath) {
        try {
            return new String(Files.readAllBytes(new File(headPath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void closeCart() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            // nothing to release
        }
        file = null;
        tokenStatus = false;
    }
}
