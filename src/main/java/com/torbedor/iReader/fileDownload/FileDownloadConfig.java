package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

/**
 * Where downloaded files keep their icons.
 */
public class FileDownloadConfig {
    /** The icon file of a download, named by its key's hash. */
    public static String getDownloadFullIconPathHashCode(String key) {
        return PATH.getCoverDir() + key.hashCode() + ".jpg";
    }
}
