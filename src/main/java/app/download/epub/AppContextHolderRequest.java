package app.download.epub;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.download.util.BookDirUtil;

/**
 * Fetches the keys of up to ten downloaded chapters ("12,13,14") of a serialized EPUB and keeps
 * each beside its chapter. The server gives keys only for chapters that are free or the user's.
 */
public class AppContextHolderRequest extends HttpRequestTask {
    public final int bookId;
    public final String chapterIds;

    public AppContextHolderRequest(int bookId, String chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
    }

    @Override
    public void onStart() {
        getString(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId) + "&chapIds=" + chapterIds);
    }

    @Override
    public void onAnswer(Object data) {
        try {
            JSONObject answer = new JSONObject((String) data);
            if (answer.optInt("code", -1) != 0) {
                onError(answer.optString("msg"));
                return;
            }
            JSONObject keys = answer.getJSONObject("body").getJSONObject("keys");
            for (Iterator<String> ids = keys.keys(); ids.hasNext(); ) {
                String id = ids.next();
                FILE.writePathContent(BookDirUtil.getChapPathName(bookId, Integer.parseInt(id)), keys.getString(id));
            }
            onComplete(chapterIds);
        } catch (JSONException | NumberFormatException e) {
            onError(e.toString());
        }
    }

    @Override
    public int getBookId() {
        return bookId;
    }
}
