package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the app's file downloads by the path they save to.
 */
public class FileDownloadManager {
    public static final FileDownloadManager instance = new FileDownloadManager();
    public final LinkedHashMap<String, Object> records = new LinkedHashMap<>();

    public static FileDownloadManager getInstance() {
        return instance;
    }

    /**
     * Drops the record of every finished download whose file has since been deleted.
     */
    public synchronized void checkBookAndDeleteRecord() {
        Iterator<String> it = records.keySet().iterator();
        while (it.hasNext()) {
            if (!FILE.isExist(it.next())) {
                it.remove();
            }
        }
    }
}
