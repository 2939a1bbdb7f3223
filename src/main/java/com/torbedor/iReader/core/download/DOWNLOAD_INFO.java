package com.torbedor.iReader.core.download;

/**
 * A download's progress as the download manager reports it.
 */
public class DOWNLOAD_INFO {
    public int fileTotalSize;
    public int fileCurrSize;
    public int downloadStatus;
    /** The file the download saves to. */
    public String filePathName;
}
