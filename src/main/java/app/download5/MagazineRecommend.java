/*
 * Fetches a recommendation zip for one magazine in two HTTP steps. upload records the book and the
 * target file and sends a GET built by buildRequestUrl. httpListener2 passes the reply to
 * parseResponse, which calls downloadZip on code 0 with a zip_url; every other outcome reports
 * callback.onError. downloadZip writes to a temporary file, renames it to the target once the
 * download completes, and then reports onSuccess.
 */
package app.download5;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONObject;

public class MagazineRecommend extends UploadTask {

    /**
     * Sent as the adcmd query value.
     */
    public static final int ADCMD_ID = 1004;
    /**
     * Reply code that makes parseResponse leave a delete marker beside existing recommendation
     * data.
     */
    public static final int CODE_NOT_FOUND = 9005;
    public int zipVersion;
    public int magazineId;

    public MagazineRecommend(String url) {
        super(url);
    }

    @Override
    public void upload(BookItem objItem, String saveFile, int zipVer) {
        // With a missing book, target or base url, nothing is sent and no callback fires; only a
        // log line is written.
        if (objItem == null || TextUtils.isEmpty(saveFile) || TextUtils.isEmpty(url)) {
            LOG.E("LOG", "MagazineRecomend update fail:BookItem[" + objItem + "],SaveFile[" + saveFile + "],url[" + url + "]");
            return;
        }
        filePath = objItem.mFile;
        zipVersion = zipVer;
        // The inherited cookie field carries the target zip path on to downloadZip.
        cookie = saveFile;
        magazineId = objItem.mBookID;
        String fullURL = buildRequestUrl(url);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(httpListener2);
        channel.sendGetRequest(fullURL);
    }

    /**
     * Parameters are appended directly to the base url, so it must already end with "?" or "&".
     * The phone model and user name are url-encoded; the numeric values need no encoding.
     */
    private String buildRequestUrl(String url) {
        // 拼接请求参数
        StringBuilder builder = new StringBuilder(url);
        builder.append("adcmd=" + ADCMD_ID).append("&magazine_id=" + magazineId).append("&zip_version=" + zipVersion)
                .append("&channel_id=" + Device.getChannelId()).append("&version_id=" + Device.getVersionId())
                .append("&phone_model=" + Util.urlEncode(DeviceInfor.mModelNumber)).append("&iusr=" + Util.urlEncode(Account.getInstance().getUserName()));
        return builder.toString();
    }

    public HttpEventListener httpListener2 = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpEvent event, int type, Object obj) {
            switch (type) {
                case 5:
                    parseResponse((String) obj);
                    break;
                case 0:
                    if (callback != null) {
                        callback.onError(filePath);
                    }
                    break;
            }
        }
    };

    /**
     * Every path except a started zip download falls through to onError, including a non-zero
     * code, an empty zip_url and a malformed reply that throws.
     */
    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if (code == 0) {
                JSONObject body = json.getJSONObject("body");
                String magazineZipUrl = body.getString("zip_url");
                if (!TextUtils.isEmpty(magazineZipUrl)) {
                    downloadZip(magazineZipUrl);
                    return;
                }
            } else {
                // 创建删除标记文件
                if (code == CODE_NOT_FOUND) {
                    // The marker is only written when a versioned recommendation directory exists.
                    if (FILE.getMaxVersionDir(PATH.getBookRecomendPath(filePath)) != null) {
                        FILE.createEmptyFile(PATH.getBookRecomendDelSignalFile(filePath));
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if (callback != null) {
            callback.onError(filePath);
        }
    }

    private void downloadZip(String zipUrl) {
        // Downloading into a ".tmp" sibling keeps a partial file from appearing under the final
        // name; on failure only the temporary file is removed.
        final String tmpPath = cookie + ".tmp";
        final String savePath = cookie;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpEvent event, int type, Object obj) {
                switch (type) {
                    case 7:
                        FILE.rename(tmpPath, savePath);
                        if (callback != null) {
                            callback.onSuccess(filePath);
                        }
                        break;
                    case 0:
                        FILE.delete(tmpPath);
                        if (callback != null) {
                            callback.onError(filePath);
                        }
                        break;
                }
            }
        });
        httpChannel.downloadFile(zipUrl, tmpPath);
    }
}
