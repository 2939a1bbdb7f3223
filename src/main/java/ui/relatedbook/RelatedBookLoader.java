/*
 * Fetches related-book data for a book id through HttpChannel and reports it through a
 * LoadCallback. load cancels any earlier request, picks a cache mode from cacheTimes, and builds
 * the request URL. A cache checker can deliver cached data right away, while network responses are
 * parsed and delivered on the main thread through mainHandler. cacheTimes records each successful
 * network load, so a repeat request within 30 minutes uses a different cache mode. WeakCallback
 * forwards results to a presenter's view without keeping the presenter alive.
 */
package ui.relatedbook;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import params.ShareParams;

import common.StringUtil;

import http.DanmuCacheChecker;
import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import presenter.NetDiagnosePresenter;

public class RelatedBookLoader
{

    public static final String RELATED_URL = URL.URL_BASE_PHP+"/zybk/api/book/relateting";

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public HttpChannel channel;

    /**
     * Created lazily on the first load call and written only after a network response parses into
     * a non-null RelatedBook.
     */
    public ArrayMap<String, Long> cacheTimes;  //书籍相关的缓存时间<bookid, time>

    public void load(final String bookId, final LoadCallback callback)
    {
        // Empty ids and "0" are ignored, and no callback is made for them.
        if (TextUtils.isEmpty(bookId) || "0".equals(bookId)) return;
        // Only one request is in flight at a time; a new load cancels the previous one, so an
        // older response cannot overwrite a newer one.
        if (channel != null)
            channel.cancel();

        int cacheMode;
        // The very first call always uses CACHE_THEN_NET. Later calls use CACHE_ELSE_NET only if
        // this book loaded within 30 × 60 × 1000 = 1,800,000 ms; for example, a load 10 minutes
        // after a success qualifies, and one 40 minutes later does not.
        if (this.cacheTimes == null)
        {
            this.cacheTimes = new ArrayMap<>();
            cacheMode = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        }
        else
        {
            //检查cache时间有没有超过30分钟
            if (this.cacheTimes.containsKey(bookId) && (System.currentTimeMillis() - this.cacheTimes.get(bookId) < 30 * 60 * 1000))
                cacheMode = HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType();
            else
                cacheMode = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("act", "ting");
        map.put("usr", Account.getInstance().getUserName());
        map.put("timestamp", System.currentTimeMillis() + "");
        ShareParams.addCommonParams(map);
        // bookId goes into the query string directly, followed by the encoded parameter map;
        // URL.appendURLParam then adds more parameters.
        String url = RELATED_URL + "?bookId=" + bookId + "&" + Util.getUrledParamStr(map, "usr");
        url = URL.appendURLParam(url);

        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpEvent event, int status, Object obj)
            {
                if (callback == null) return;
                switch (status)
                {
                    // Status 5 carries the response text. A code of 0 with a parsed body records
                    // the time and posts onSuccess. A code of 0 whose body parses to null produces
                    // no callback at all.
                    case 5:
                        String json = (String) obj;
                        try
                        {
                            JSONObject object = new JSONObject(json);
                            int code = object.optInt("code", -1);
                            if (code == 0)
                            {
                                final RelatedBook book = JSON.parseObject(object.optString("body"), RelatedBook.class);
                                if (book != null)
                                {
                                    cacheTimes.put(bookId, System.currentTimeMillis());
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                             callback.onSuccess(book);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // A non-zero or missing code (optInt falls back to -1) is reported
                                // as a failure.
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onFail();
                                    }
                                });
                            }

                        } catch (JSONException e)
                        {
                            // Malformed JSON is treated as a failure as well, again posted to the
                            // main thread.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onFail();
                                }
                            });
                        }
                        break;
                    // Status 0 posts onFail; all other statuses are ignored.
                    case 0:
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onFail();
                            }
                        });
                        break;
                }
            }
        });
        // Cached text is accepted only when its code is 0, count parses to a positive integer and
        // list is not empty; count "0" or "abc" is rejected.
        channel.setCacheChecker(new DanmuCacheChecker()
        {
            @Override
            public boolean isCacheAvailable(String s)
            {
                try
                {
                    JSONObject object = new JSONObject(s);
                    int code = object.optInt("code", -1);
                    if (code == 0)
                    {
                        RelatedBook book = JSON.parseObject(object.optString("body"), RelatedBook.class);
                        if (book != null && !TextUtils.isEmpty(book.count) && Integer.valueOf(book.count) > 0)
                        {
                            if (!StringUtil.isEmpty(book.list))
                            {
                                // Unlike the network path, this calls onSuccess directly rather
                                // than posting it through mainHandler.
                                if (callback != null) callback.onSuccess(book);
                                return true;
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) { }
                return false;
            }
        });
        channel.requestUrl(url, cacheMode, 1);
    }

    public interface LoadCallback
    {
        void onSuccess(RelatedBook book);

        void onFail();
    }

    /**
     * Holds the presenter weakly so a pending request does not keep it alive. Results reach the
     * view only while the presenter is attached and the view has a Handler; otherwise they are
     * dropped.
     */
    public static class WeakCallback implements LoadCallback
    {
        public WeakReference<NetDiagnosePresenter> viewRef;
        public boolean append;

        public WeakCallback(NetDiagnosePresenter view, boolean append)
        {
            this.viewRef = new WeakReference<>(view);
            this.append = append;
        }

        @Override
        public void onSuccess(final RelatedBook book)
        {
            if (viewRef == null || viewRef.get() == null || !viewRef.get().isViewAttached()) return;
            if (viewRef.get().getView().getHandler() != null)
            {
                viewRef.get().getView().getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again inside the posted runnable because the view may detach
                        // between posting and running.
                        if (viewRef == null || viewRef.get() == null || !viewRef.get().isViewAttached()) return;
                        viewRef.get().getView().showRelatedBooks(book, append);
                    }
                });
            }
        }

        @Override
        public void onFail() { }
    }
}
