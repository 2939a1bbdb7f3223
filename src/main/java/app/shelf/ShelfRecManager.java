/*
 * Handles the shelf's book recommendations: fetches a recommended list over HTTP and adds or
 * deletes a recommended book on the shelf. loadShelfRecBooks reports through the ShelfRecListener
 * given to setListener and posts each result onto the application handler. The listener field is
 * read when the response arrives, so it must be set by then. downloadBook queues and starts a
 * cloud download, and removeBook deletes through ShelfBookManager or, when no shelf path is found,
 * only after the user confirms.
 */
package app.shelf;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.book.BookHolder;

import params.ShareParams;

import download.DownloadManager;

import app.bookshelf.ShelfBookManager;

import app.image.BitmapHelper;

import org.json.JSONObject;

/**
 * 书架书籍推荐
 */
public class ShelfRecManager {

    /**
     * While this is null, results are dropped; each branch checks it before posting.
     */
    public ShelfRecListener listener;

    public void downloadBook(BookHolder holder) {
        CloudDownload cloudDownload = new CloudDownload(holder);
        DownloadManager.getInstance().addTask(cloudDownload);
        DownloadManager.getInstance().startTask(holder.getBookPath());
    }

    public void removeBook(BookHolder holder) {
        final String bookPath =
                ShelfBookManager.getInstance().findBookPath(holder);
        // When no shelf path is found, the user is asked first. On confirmation, the cover and the
        // database record keyed by the holder's own path are deleted and a notice is sent; without
        // confirmation nothing changes.
        if (TextUtils.isEmpty(bookPath)) {
            APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.bookshelf_sync_unfound_book),
                    R.array.alert_btn_d, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object object) {
                            // 11: 确认
                            if (type == 11) {
                                BitmapHelper.deleteBookCover(holder.getBookPath());
                                DBAdapter.getInstance().deleteBook(holder.getBookPath());
                                // 通知书已删除
                                APP.sendEmptyMessage(920024);
                            }
                        }
                    }, null);
        } else {
            ShelfBookManager.getInstance().deleteBook(bookPath);
        }
    }

    public void loadShelfRecBooks(final int count) {
        Map<String, String> paramParse = new HashMap<>();
        paramParse.put("usr", Account.getInstance().getUserName());
        // The page size is fixed at 10. Common parameters are added to the map before it is
        // encoded into the query string.
        paramParse.put("size", "10");
        ShareParams.addCommonParams(paramParse);
        String paramUrl = Util.getUrledParamStr(paramParse);
        String url = URL.URL_FREE_SHELF_REC_BOOK + "?" + paramUrl;
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object obj, Object... stringArgs) {
                switch (type) {
                    case 5: // 接收完成
                        try {
                            // Text that is not JSON, or a missing code, makes the constructor or
                            // getInt throw. That falls to the catch below, which reports onFail.
                            final JSONObject response = new JSONObject(String.valueOf(obj));
                            final int code = response.getInt("code");
                            if (listener != null) {
                                // Parsing of the code happens here, but the listener calls are
                                // posted, so the listener runs on the application handler's
                                // thread.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (code == 0) {
                                            JSONObject body = response.optJSONObject("body");
                                            // Code 0 with no body gives onSuccess(null), and a
                                            // body with no list gives onSuccess with an empty
                                            // list, so listeners must handle both.
                                            if (body == null) {
                                                listener.onSuccess(null);
                                            } else {
                                                // The list is parsed into BooksBean objects, and
                                                // each one is converted with toShelfRecBookData,
                                                // keeping the server's order.
                                                ArrayList<ShelfRecBookData.BooksBean> books = body.optJSONArray("list") == null ? null : (ArrayList<ShelfRecBookData.BooksBean>) JSON.parseArray(body.optJSONArray("list").toString(), ShelfRecBookData.BooksBean.class);
                                                ArrayList<ShelfRecBookData> datas = new ArrayList<>();
                                                if (books != null) {
                                                    for (int i = 0; i < books.size(); i++) {
                                                        datas.add(books.get(i).toShelfRecBookData());
                                                    }
                                                }
                                                listener.onSuccess(datas);
                                            }
                                        } else {
                                            listener.onFail();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LOG.e(e.getMessage());
                            // Only exceptions thrown while handling the response end up here, not
                            // those inside the posted Runnable, which runs later.
                            if (listener != null) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                            }
                        }
                        break;
                    case 0: // 出错
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFail();
                                }
                            });
                        }
                        break;
                }
            }
        };
        // Sends the request; the listener ignores any event type other than 0 and 5.
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), httpListener, null);
    }

    // 接口
    public interface ShelfRecListener {
        void onSuccess(ArrayList<ShelfRecBookData> datas);

        void onFail();

        void onLoading();
    }

    public void setListener(ShelfRecListener listener) {
        this.listener = listener;
    }
}
