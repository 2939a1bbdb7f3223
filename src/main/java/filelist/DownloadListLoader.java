/*
 * Fetches a file list from the server and turns it into download entries. load drops any earlier
 * channel, starts a new HttpChannel on the address with the app's URL parameters appended, and its
 * listener maps the channel's events to a status. An error event reports failure with no list; a
 * string event is parsed, and the parse result decides between STATUS_OK and STATUS_FAIL; any
 * other event is ignored. The listener is fixed at construction.
 */
package filelist;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * Loads the list of files of a type (2: themes) that the server offers, as FileDownloadInfor
 * saving into the download folder. The listener hears, on the loading thread, 5 with the list or
 * 0 when the server can't be reached or answers nonsense.
 */
public class DownloadListLoader {
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_OK = 5;

    public interface LoadListener {
        void onLoadFinish(int status, ArrayList<FileDownloadInfor> list);
    }

    private final LoadListener listener;
    private HttpChannel channel;

    public DownloadListLoader(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Only the newest channel is kept in the field, so calling load again first cancels the one
     * started before.
     */
    public void load(String url, final int type) {
        cancel();
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventId, Object param) {
                if (eventId == HttpChannel.EVENT_ERROR) {
                    listener.onLoadFinish(STATUS_FAIL, null);
                } else if (eventId == HttpChannel.EVENT_STRING) {
                    ArrayList<FileDownloadInfor> list = parse((String) param, type);
                    listener.onLoadFinish(list == null ? STATUS_FAIL : STATUS_OK, list);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url));
    }

    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
    }

    /**
     * {"code": 0, "body": {"list": [{id, name, file, url, version, applyVer, previewImg: [..], icon,
     * size, description, category}]}}; null for another answer.
     */
    private static ArrayList<FileDownloadInfor> parse(String text, int type) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing code reads as -1, so an answer without a code counts as failed.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            // A missing body or list, or a missing file, url or name in any item, throws
            // JSONException and fails the whole list; an empty list is returned as an empty
            // result, which reports STATUS_OK.
            JSONArray items = json.getJSONObject("body").getJSONArray("list");
            ArrayList<FileDownloadInfor> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String file = item.getString("file");
                JSONArray previews = item.optJSONArray("previewImg");
                // The save path is the download folder plus the file name, e.g. file "a.zip" saves
                // as the download dir + "a.zip"; previews are kept as their JSON array text, or ""
                // when absent, size defaults to 0 and applyVer to null.
                list.add(new FileDownloadInfor(type, item.getString("url"), item.optInt("id"), file,
                        PATH.getDownloadDir() + file, item.getString("name"), previews == null ? "" : previews.toString(),
                        item.optString("version"), item.optString("icon"), null, item.optDouble("size", 0),
                        item.optString("description"), false, null, item.optString("category"), item.optString("applyVer", null)));
            }
            return list;
        } catch (JSONException e) {
            LOG.e(e);
            return null;
        }
    }
}
