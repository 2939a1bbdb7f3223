/*
 * Opens a bookshelf entry by its id and type, choosing among a plugin club-player fragment, a book
 * already stored in the local database, and a network request that ends in a command handed to the
 * plugin's JavaScript bridge. openBookWithType resolves a type of 0 from the stored record, then
 * delegates to openBookOrDownload. openBookOrDownload either opens the book directly or starts
 * runPluginCommands. openBookOrFetchChapter chains a chapter-detail request into
 * fetchPluginCommand. Every network path is asynchronous through listeners, and failures reset
 * ShelfBookStatus for the book to false.
 */
package app.shelf;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import router.ActivityNavigator;

import app.bookstatus.ShelfBookStatus;

import http.HttpEvent;
import http.HttpEventListener;

import bookopen.BookOpener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfActions {

    /**
     * Log tag used only when fetchPluginCommand cannot parse a response.
     */
    public static final String TAG = "BookShelfProvider";
    /**
     * A type of 0 tells openBookWithType to look up the type stored in the local book record.
     */
    public static final int TYPE_NONE = 0;

    /**
     * bookId is passed as "albumId" and bookType as "reqType" to a fragment class under the
     * bookstore plugin path; any exception while resolving or starting it is logged and swallowed.
     */
    public static void openClubPlayer(int bookId, int bookType) {
        try {
            final String className = ActivityNavigator.getPluginPath("pluginwebdiff_bookstore")
                    + "/ClubPlayerFragment";
            Bundle arguments = new Bundle();
            arguments.putInt("albumId", bookId);
            arguments.putInt("reqType", bookType);
            Activity currActivity = APP.getCurrActivity();
            // With no current activity there is nothing to host the fragment, so the request is
            // dropped silently.
            if (currActivity != null) {
                ActivityNavigator.startFragment(currActivity, className, arguments);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Passing -1 skips the local lookup, so this always goes to the network.
     */
    public static void openBookChapter(final int bookId, int bookType) {
        openBookOrFetchChapter(bookId, bookType, -1);
    }
    public static void openBookOrFetchChapter(final int bookId, int bookType, int chapterBookId) {
        // The local shortcut needs both a database record and its file on disk; a record whose
        // file was deleted falls through to the network request.
        if (chapterBookId != -1) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, chapterBookId);
            if (bookItem != null && FILE.isExist(bookItem.mFile)) {
                BookOpener2.openBook(bookItem, false);
                return;
            }
        }
        // size=1 limits the reply to one list entry, and bookType is sent as the page parameter.
        String url = URL.URL_BOOK_DETAIL_CHAPTER + "bid=" + bookId + "&page=" + bookType + "&size=1";
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object obj) {
                // Event 0 is handled as a failure: the shelf status is cleared and a network-error
                // toast is shown.
                if (what == 0) {
                    ShelfBookStatus.updateStatus(bookId, false);
                    APP.showToast(R.string.tip_net_error);
                } else if (what == 5 && obj != null) {
                    try {
                        String result = (String) obj;
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.optString("code");
                        String message = jsonObject.optString("msg");
                        // Only code "0" proceeds; any other code shows the server's msg when it is
                        // non-empty and leaves the status unchanged.
                        if ("0".equals(code)) {
                            JSONObject body = jsonObject.optJSONObject("body");
                            if (body != null) {
                                // getJSONArray throws when "list" is absent, which lands in the
                                // catch below and resets the status.
                                JSONArray array = body.getJSONArray("list");
                                if (array != null && array.length() > 0) {
                                    JSONObject jsonCommend = (JSONObject) array.get(0);
                                    String cmd = jsonCommend.getString("encStr");
                                    if (!TextUtils.isEmpty(cmd)) {
                                        fetchPluginCommand(bookId, cmd, false);
                                    }
                                }
                            }
                        } else if (!TextUtils.isEmpty(message)) {
                            APP.showToast(message);
                        }
                    } catch (Exception e) {
                        ShelfBookStatus.updateStatus(bookId, false);
                    }
                }
            }
        });
        // Uses the signed parameter variant, whereas runPluginCommands uses appendURLParamNoSign.
        url = URL.appendURLParam(url);
        httpChannel.requestUrl(url);
    }

    /**
     * Expects a body array whose entries carry a "cmd" JSON string; startShelef is added to the
     * command and the first command that serializes non-empty is sent to the plugin, after which
     * the loop stops.
     */
    public static void runPluginCommands(String url, final int bookId, final boolean shouldOpen) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object obj) {
                // Unlike the chapter path, a failure here resets the status without a toast.
                if (what == 0) {
                    ShelfBookStatus.updateStatus(bookId, false);
                } else if (what == 5 && obj != null) {
                    try {
                        String result = (String) obj;
                        JSONObject jsonObject = new JSONObject(result);
                        String ret = jsonObject.optString("code");
                        // A non-"0" code is ignored silently, so the book's status is left as it
                        // was.
                        if ("0".equals(ret)) {
                            JSONArray rets = jsonObject.getJSONArray("body");
                            if (rets != null && rets.length() > 0) {
                                for (int i = 0; i < rets.length(); i++) {
                                    JSONObject jsonCommend = (JSONObject) rets.get(i);
                                    String cmd = jsonCommend.getString("cmd");
                                    JSONObject jsonObjCmd = new JSONObject(cmd);
                                    jsonObjCmd.put("startShelef", shouldOpen);
                                    String resultCmd = jsonObjCmd.toString();
                                    if (!TextUtils.isEmpty(resultCmd)) {
                                        PluginRely.invokeJavascriptActionDoCommend(resultCmd);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ShelfBookStatus.updateStatus(bookId, false);
                    }
                }
            }
        });
        url = URL.appendURLParamNoSign(url);
        httpChannel.requestUrl(url);
    }

    public static void openBookOrDownload(int bookId, int bookType, String downloadUrl, boolean shouldOpen) {
        // 类型 26、27 通过 ClubPlayerFragment 打开
        if (26 == bookType || 27 == bookType) {
            // The network check guards only the online paths; a locally stored book opens without
            // a connection.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            openClubPlayer(bookId, bookType);
        } else {
            // If the book is not found locally, downloadUrl is requested through
            // runPluginCommands.
            BookItem book = DBAdapter.getInstance().queryBookID(bookId, bookType);
            if (book != null) {
                BookOpener2.openBook(book, shouldOpen);
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                runPluginCommands(downloadUrl, bookId, shouldOpen);
            }
        }
    }

    /**
     * Requests a command by its dk key with NET_ONLY, so no cached reply is used. Events -1 and 0
     * reset the status. Event 5 with code 0 sends the body, marked with startShelef, to the
     * plugin. A missing "code" makes getInt throw and is handled as a failure.
     */
    public static void fetchPluginCommand(final int bookId, String cmd, final boolean shouldOpen) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int iEventCode, Object result, Object... params) {
                if (iEventCode == -1 || iEventCode == 0) {
                    ShelfBookStatus.updateStatus(bookId, false);
                } else if (iEventCode == 5) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(result));
                        int code = json.getInt("code");
                        if (code == 0) {
                            JSONObject body = json.optJSONObject("body");
                            if (body != null) {
                                body.put("startShelef", shouldOpen);
                                PluginRely.invokeJavascriptActionDoCommend(body.toString());
                            }
                        }
                    } catch (JSONException e) {
                        LOG.E(TAG, e.getMessage(), e);
                        ShelfBookStatus.updateStatus(bookId, false);
                    }
                }
            }
        };
        String url = PluginRely.URL_BASE_PHP + "/webintf/api/cmd?dk=" + cmd;
        PluginRely.getUrlString(NetProxy.CacheMode.NET_ONLY.getRequstType(), PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * For example, bookId 100 with type 0 and a stored record of type 26 ends in openClubPlayer.
     * Without a record, type 0 goes on unchanged to the database or download path.
     */
    public static void openBookWithType(int bookId, int bookType, String downloadUrl, boolean shouldOpen) {
        if (bookType == TYPE_NONE) {
            // 类型为 0 时，优先使用本地书籍记录中的类型
            BookItem book = DBAdapter.getInstance().queryBookID(bookId, bookType);
            if (book != null) {
                openBookOrDownload(bookId, book.mType, downloadUrl, shouldOpen);
            } else {
                openBookOrDownload(bookId, bookType, downloadUrl, shouldOpen);
            }
        } else {
            openBookOrDownload(bookId, bookType, downloadUrl, shouldOpen);
        }
    }
}
