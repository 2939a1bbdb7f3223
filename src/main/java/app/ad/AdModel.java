package app.ad;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * An ad as the ad module hands it to the download chain. The module implements it; the app reads
 * the download it describes. getUrl, getDownloadDir and getAdId are the chain's other names for
 * getDownloadUrl, getPackageName and getId.
 */
public interface AdModel {
    long getId();

    String getKey();

    boolean isAd();

    String getLogExtra();

    String getDownloadUrl();

    List<String> getBackupUrls();

    String getPackageName();

    String getFileName();

    String getSavePath();

    void setFilePath(String filePath);

    String getTitle();

    String getMimeType();

    String getContentType();

    String getUserAgent();

    Map<String, String> getHeaders();

    JSONObject getExtra();

    String getTag();

    String getSource();

    int getDownloadType();

    int getAdType();

    int getPriority();

    int getVersionCode();

    String getVersionName();

    long getDelayMillis();

    int getDownloadScene();

    /** Whether the download shows its notification. */
    boolean isEnabled();

    boolean isIgnoreSize();

    boolean isWifiOnly();

    boolean isAutoOpen();

    boolean isForceDownload();

    boolean isForceSilent();

    boolean isCheckNetwork();

    boolean isOverwrite();

    boolean isPauseReserveEnabled();

    QuickAppModel getQuickAppModel();

    default String getUrl() {
        return getDownloadUrl();
    }

    default String getDownloadDir() {
        return getPackageName();
    }

    default long getAdId() {
        return getId();
    }

    /** The quick app that may open the ad instead of a download. */
    interface QuickAppModel {
        String getUrl();
    }
}
