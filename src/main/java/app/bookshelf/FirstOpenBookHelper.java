/*
 * Makes a one-time request for a logged-in user, asking a server for a book to open on first
 * launch. If a book is returned, the shelf's plugin command for it runs on the caller's handler. A
 * preference flag records that the request was made, and isFirstOpen combines that flag with the
 * account's first-load state.
 */
package app.bookshelf;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;
import java.util.Map;

import app.shelf.BookShelfActions;

import common.StringUtil;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONObject;

public class FirstOpenBookHelper
{
    public static final String TAG = "FirstOpenBookManager";
    public static final String KEY_IS_FIRST_LOAD_OPEN_BOOK = "FirstOpenBookHelper_IS_FIRST_LOAD_OPEN_BOOK";
    public static final String URL_TOUTIAO = PluginRely.URL_BASE_PHP + "/zybk/api/extension/toutiao?";

    /**
     * Without a user name it returns early and leaves the flag set, so a later call can still make
     * the request. The flag is cleared before the request is sent, so a failed request is not
     * retried.
     */
    public static void requestFirstOpenBook(@Nullable final Handler mHandler)
    {
        if (TextUtils.isEmpty(Account.getInstance().getUserName()))
        {
            return;
        }

        markFirstOpenDone();
        Map<String, String> params = new HashMap<>();
        // Device identifiers are encoded and the map is signed before being turned into the query
        // string.
        params.put("aId", StringUtil.encodeParam(DeviceInfor.getAndroidId()));
        params.put("mId", StringUtil.encodeParam(DeviceInfor.getOriginIMEI()));
        PluginRely.addSignParam(params);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpEvent event, int eventId, Object msgObj)
            {
                // 5: request finished with a response body
                if (eventId == 5 && msgObj instanceof String)
                {
                    try
                    {
                        // A response without a body object makes bodyJson null; the resulting
                        // exception is caught and logged.
                        JSONObject bodyJson = new JSONObject((String) msgObj).optJSONObject("body");
                        final int bookId = bodyJson.optInt("bookId");
                        final String encStr = bodyJson.optString("encStr");
                        // Requires a positive book id, a non-empty encStr and a handler. Posting
                        // moves the command onto the handler's thread.
                        if (bookId > 0 && !TextUtils.isEmpty(encStr) && mHandler != null)
                        {
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    BookShelfActions.fetchPluginCommand(bookId, encStr, false);
                                }
                            });
                        }
                    } catch (Exception e)
                    {
                        LOG.E(TAG, e.getMessage(), e);
                    }
                }
            }
        });

        channel.getUrlString(URL.appendURLParam(URL_TOUTIAO + Util.getUrledParamStr(params)));
    }

    public static void markFirstOpenDone()
    {
        SPHelperTemp.getInstance().setBoolean(KEY_IS_FIRST_LOAD_OPEN_BOOK, false);
    }

    public static boolean isFirstOpen()
    {
        // True only while the account has not had its first load and the flag still holds its
        // default of true.
        return !PluginRely.hasAccountFirstLoad() && SPHelperTemp.getInstance().getBoolean(KEY_IS_FIRST_LOAD_OPEN_BOOK, true);
    }
}
