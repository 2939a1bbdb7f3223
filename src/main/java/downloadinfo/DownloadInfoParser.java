/*
 * Turns an app-download request from notice extras or push JSON into a FileDownloadInfor. Both
 * entry points read the same fields under their own keys, taking the id from "Id" or "AppId", and
 * pass them to build. build validates the address and name, places the file in the download folder
 * and fills in the rest.
 */
package downloadinfo;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * Reads an app download from a notice's extras ("URL", "FileName", "PackageName", "ShowName",
 * "IconURL", "ApkSize", "Id") or from a push's JSON ("Url", ..., "AppId"). Null when it has no
 * address or no plain file name.
 */
public class DownloadInfoParser {

    public static FileDownloadInfor fromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        return build(extras.getString("URL"), extras.getString("FileName"), extras.getString("PackageName"),
                extras.getString("ShowName"), extras.getString("IconURL"), extras.getString("ApkSize"),
                extras.getString("Id"));
    }

    public static FileDownloadInfor fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // optString gives "" for a missing key, so a push without "Url" or "FileName" fails
            // build's checks.
            return build(o.optString("Url"), o.optString("FileName"), o.optString("PackageName"),
                    o.optString("ShowName"), o.optString("IconURL"), o.optString("ApkSize"), o.optString("AppId"));
        } catch (Exception e) {
            // A malformed string is logged and yields null, the same as an invalid request.
            LOG.e(e);
            return null;
        }
    }

    private static FileDownloadInfor build(String url, String fileName, String packageName, String showName,
                                           String iconUrl, String apkSize, String appId) {
        // A name with "/" or ".." is refused so that the path stays inside the download folder;
        // "../a.apk" yields null.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || fileName.contains("/") || fileName.contains("..")) {
            return null;
        }
        FileDownloadInfor infor = new FileDownloadInfor();
        infor.mDownloadUrl = url;
        infor.mFileName = fileName;
        infor.mFilePath = PATH.getDownloadDir() + fileName;
        infor.mPackageName = packageName;
        // An empty display name falls back to the file name.
        infor.mShowName = TextUtils.isEmpty(showName) ? fileName : showName;
        infor.mIconUrl = iconUrl;
        infor.mApkSize = apkSize;
        infor.mAppId = appId;
        return infor;
    }
}
