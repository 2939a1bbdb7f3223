package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;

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
    /** What the file is: 2 a skin (theme), 6 a cover, 17 a plugin. */
    public int mType;
    public int mVersionCode;
    public String mVersion;
    /** The preview images, a JSON array of addresses. */
    public String mPreviewImg;
    public double mFileSize;
    public String mDescription;
    public boolean mIsNew;
    public String mCategory;
    /** The lowest app version that can use the file. */
    public String mApplyVer;
    /** The download's progress; none for a file that is not downloaded (such as the default skin). */
    public DOWNLOAD_INFO mDownload_INFO;

    public FileDownloadInfor() {
    }

    public FileDownloadInfor(int type, String downloadUrl, int versionCode, String fileName, String filePath,
                             String showName, String previewImg, String version, String iconUrl, String packageName,
                             double fileSize, String description, boolean isNew, String appId, String category,
                             String applyVer) {
        mType = type;
        mDownloadUrl = downloadUrl;
        mVersionCode = versionCode;
        mFileName = fileName;
        mFilePath = filePath;
        mShowName = showName;
        mPreviewImg = previewImg;
        mVersion = version;
        mIconUrl = iconUrl;
        mPackageName = packageName;
        mFileSize = fileSize;
        mDescription = description;
        mIsNew = isNew;
        mAppId = appId;
        mCategory = category;
        mApplyVer = applyVer;
        if (filePath != null) {
            mDownload_INFO = new DOWNLOAD_INFO();
            mDownload_INFO.filePathName = filePath;
            mDownload_INFO.downloadStatus = FILE.isExist(filePath) ? FileDownloadManager.STATUS_FINISH : FileDownloadManager.STATUS_NONE;
        }
    }
}
