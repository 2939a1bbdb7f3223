package com.torbedor.iReader.fileDownload;

/**
 * A file (an app package, a plugin, a skin) to download: where from, where to, and what to show.
 */
public class FileDownloadInfor {
    public String mDownloadUrl;
    public String mFileName;
    public String mFilePath;
    public String mPackageName;
    public String mShowName;
    public String mIconUrl;
    public String mApkSize;
    public String mAppId;
}
