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
    /** Where the file is written until it is whole, and the address it comes from. */
    public String mTmpFilePath;
    public String mDownloadURL;
}
