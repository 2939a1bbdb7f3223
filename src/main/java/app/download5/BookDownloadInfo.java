/*
 * Holds the download details of one book, parsed from a server JSON reply, and later passes them
 * to DownloadManager. parseDownloadInfo fills the fields of the shared singleton. isTypeOne and
 * hasDownloadTime let callers check that state. reportDownloadStat starts the download and then
 * clears type, so the same info is not treated as a type 1 download again.
 */
package app.download5;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import download.DownloadManager;

public class BookDownloadInfo {

    public String downloadUrl;
    public String filePath;
    public int type;
    public int fileId;
    public static volatile BookDownloadInfo instance;
    public boolean drmAuth;
    public int version;
    /**
     * -1 means no time is recorded; hasDownloadTime and resetDownloadTime both rely on that value.
     */
    public long downloadTime = -1;
    public String genreName;
    public int genreId;
    public int orderId;
    public int resourceType;

    public static BookDownloadInfo getInstance() {
        if (instance == null) {
            synchronized (BookDownloadInfo.class) {
                if (instance == null) {
                    instance = new BookDownloadInfo();
                }
            }
        }
        return instance;
    }

    public void setDownloadTime(long time) {
        downloadTime = time;
    }

    public void resetType() {
        type = -1;
    }

    public void resetDownloadTime() {
        downloadTime = -1;
    }

    /**
     * Both "DownloadInfo" and "Charging" must be present, or getJSONObject throws and the whole
     * parse stops without any report; bookCatalog is optional. Fields written before a failure
     * keep their new values, while later fields keep their old ones.
     */
    public synchronized void parseDownloadInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject objDownLoadInfo = json.getJSONObject("DownloadInfo");
            json.getJSONObject("Charging");
            JSONObject bookCatalog = json.optJSONObject("bookCatalog");
            if (bookCatalog != null) {
                JSONObject data = bookCatalog.optJSONObject("data");
                resourceType = bookCatalog.optInt("type");
                if (data != null) {
                    genreName = data.optString("genreName");
                    genreId = data.optInt("genreId");
                    orderId = data.optInt("orderId");
                }
            }
            LOG.I("LOG", "ORder:" + objDownLoadInfo.toString());
            String bookDir = PATH.getBookDir();
            String bookPath = bookDir
                    + objDownLoadInfo.getString("FileName");
            // Rejects file names that would resolve outside the book directory, for example
            // "../x.epub"; type, filePath and the other download fields then stay unchanged.
            if (!isInsideDir(bookDir, bookPath)) {
                return;
            }
            type = objDownLoadInfo.getInt("Type");
            filePath = bookPath;
            fileId = objDownLoadInfo.getInt("FileId");
            downloadUrl = objDownLoadInfo.getString("DownloadUrl");
            version = objDownLoadInfo.optInt("Version");
            drmAuth = objDownLoadInfo.optBoolean("getDrmAuth",true);
            if (type == 1
                    && !TextUtils.isEmpty(downloadUrl)) {
                // For a type 1 entry with a url, a message is sent unless the target file is an
                // .ebk3 book.
                if (!isEbk3File()) {
                    APP.sendEmptyMessage(80050);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares canonical paths, which resolves ".." segments and links, and appends a separator
     * first, so a sibling such as "/books2/a" does not match the base "/books". Any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isEbk3File() {
        return filePath.toLowerCase().endsWith(".ebk3");
    }

    public boolean isTypeOne() {
        return type == 1;
    }

    public boolean hasDownloadTime() {
        return downloadTime != -1;
    }

    /**
     * 把下载信息交给下载管理器，之后重置类型
     */
    public void reportDownloadStat() {
        HashMap<String,Object> map = new HashMap<String, Object>();
        map.put("getDRMAuth",drmAuth);
        map.put("bookVersion",version);
        map.put("resourceName",genreName);
        map.put("resourceId",genreId);
        map.put("resourceType",resourceType);
        map.put("resourceVersion",orderId);
        DownloadManager.getInstance().startDownload(fileId, filePath,
                0, "",
                downloadUrl, map);
        // Clearing type afterwards makes isTypeOne return false until the next successful parse.
        resetType();
    }

    public boolean isTypeOneDownload() {
        return type == 1;
    }

}
