/*
 * Builds and sends the network requests behind book lists: detail pages, editing a list and its
 * books, likes, favorites, supplementary books and comments. Most methods build a fresh parameter
 * map, usually with the current account's user name and a list id, let ShareParams.addCommonParams
 * add the shared fields, and post it through a new HttpPoster to a fixed URL made by
 * URL.appendURLParamNoSign, so the caller's HttpListener gets the response. Three methods instead
 * use RequestBuilder against paths under PluginRely.URL_BASE_PHP, return early on empty ids, and
 * record a non-null Callback2 binder in the shared helper that cancelAll clears.
 * getDownloadBookInfo goes through an HttpChannel instead.
 */
package app.booklist.net;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.detail.AbsBeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetailBook;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Map;

import app.book.BookHolder;

import common.StringUtil;

import network.RequestSender;
import network.CallbackHelper;
import network.Callback2;
import network.ResultListener;
import network.RequestBuilder;
import http.HttpEventListener;
import network.HttpPoster;
import network.HttpListener;

import params.ShareParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {
    /**
     * Page size sent as "size" by getBookListDetailPage; getBookListDetail writes the literal "10"
     * instead, so changing this constant only affects the paged call.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Collects the binders passed to the RequestBuilder-based calls; it is the only state shared
     * between calls on one instance, and cancelAll clears it.
     */
    public CallbackHelper helper = new CallbackHelper();

    /**
     * Requests the first page of a list; is_edit is added only when edit is exactly "true", so
     * null or any other value leaves it out, and no page number is sent.
     */
    public void getBookListDetail(String bookListId, String edit, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        params.put("size", "10");
        if ("true".equals(edit)) {
            params.put("is_edit", edit);
        }
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DETAIL_PHP), params);
    }

    /**
     * Unlike getBookListDetail, the page number goes both into the body and onto the URL itself.
     */
    public void getBookListDetailPage(String bookListId, int page, String edit, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("size", "" + PAGE_SIZE);
        params.put("booklist_id", bookListId);
        params.put("page", "" + page);
        if ("true".equals(edit)) {
            params.put("is_edit", edit);
        }
        // For page 3 the URL becomes URL_BOOKLIST_DETAIL_PHP + "&page=3" while the body also
        // carries page=3, before appendURLParamNoSign adds its own parameters.
        String url = URL.URL_BOOKLIST_DETAIL_PHP + "&page=" + page;
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(url), params);
    }

    /**
     * 从书单中删除书
     *
     * @param bookListId
     * @param bookId
     * @param listener
     */
    public void deleteBookFromBookList(String bookListId, String bookId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        params.put("book_id", bookId);
        ShareParams.addCommonParams(params);
        // Same request shape as likeBookList and the favorite calls, differing only in book_id and
        // the target URL.
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DELETE_BOOK), params);
    }

    // 书单点赞
    public void likeBookList(String bookListId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DO_LIKE), params);
    }

    /**
     * Does nothing, calling neither binder nor listener, if type, list id or book id is empty. The
     * keys here are camelCase (operate, bookListId, bookId), unlike the snake_case keys of the
     * HttpPoster methods, and the request is posted with RequestBuilder's own base parameters
     * rather than ShareParams.
     */
    public void operateBookInBookList(@Nullable Callback2 binder, @Nullable String type, @Nullable String bookListId, @Nullable String bookId, @Nullable ResultListener listener) {
        if (StringUtil.isEmpty(type) || StringUtil.isEmpty(bookListId) || StringUtil.isEmpty(bookId)) {
            return;
        }
        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/book/operate";
        Map<String, String> params = RequestBuilder.newParams();
        params.put("operate", type);
        params.put("bookListId", bookListId);
        params.put("bookId", bookId);
        new RequestBuilder.Builder().url(url).params(params).setPost(true).build().execute(binder, listener);
        // The binder is stored only after execute has been handed it; a null binder is simply
        // never tracked, so cancelAll has nothing to clear for that request.
        if(binder != null){
            helper.add(binder);
        }
    }

    /**
     * 书单操作接口
     *
     * @param type   操作类型
     * @param bookId 书单id
     */
    public void operateBookList(@Nullable Callback2 binder, @Nullable String type, @Nullable String bookId, @Nullable ResultListener listener) {
        // The bookId argument is the list id: it is sent under the key bookListId, and the call is
        // skipped when it or type is empty.
        if (StringUtil.isEmpty(type) || StringUtil.isEmpty(bookId)) {
            return;
        }

        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/operate";
        Map<String, String> params = RequestBuilder.newParams();
        params.put("operate", type);
        params.put("bookListId", bookId);
        new RequestBuilder.Builder().url(url).params(params).setPost(true).build().execute(binder, listener);
        if(binder != null){
            helper.add(binder);
        }
    }

    /**
     * 加入收藏夹
     *
     * @param bookListId
     * @param listener
     */
    public void addBookListToCollect(String bookListId, HttpListener listener) {
        // Posts the same two fields as removeBookListFromCollect; only the URL decides whether the
        // list is added to or removed from the favorites.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT), params);
    }

    /**
     * 移出收藏夹
     *
     * @param bookListId
     * @param listener
     */
    public void removeBookListFromCollect(String bookListId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT), params);
    }

    /**
     * 补充书籍列表
     */
    public void getSupplementBooks(String bookListId, int page, HttpListener listener) {
        // Sends no user name, only the list id and page, so the result does not depend on who is
        // logged in as far as this request says.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("booklist_id", bookListId);
        params.put("page", "" + page);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH_MORE), params);
    }

    /**
     * 创建书单
     * books 参数说明
     * 多本书用json数组表示：
     * [{"id":"1","book_name":"书名","desc":""},{"id":"2","book_name":"书名","desc":""}]
     */
    public void createBookList(ArrayList<BookHolder> books, HttpListener listener) {
        // The books field is present only for a non-empty list. Each book becomes {"id",
        // "book_name", "desc":""}, with the name passed through PATH.getBookNameNoQuotation before
        // it goes into JSON.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        if (books != null && books.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (BookHolder book : books) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", book.bookId);
                    jsonObject.put("book_name", PATH.getBookNameNoQuotation(book.bookName));
                    jsonObject.put("desc", "");
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            params.put("books", jsonArray.toString());
        }

        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST), params);
    }

    /**
     * 修改书单信息及书单中的书籍
     * 书籍以json数组全量传输，非isISBN取出mBookId，isISBN取出ISBN id
     *
     * @param oldName         书单名
     * @param oldDescription  书单描述
     * @param detailBeanModel 书单详情model
     * @param listener        请求监听
     */
    public void updateBookListAndBooks(String oldName, String oldDescription, BeanDetail detailBeanModel, HttpListener listener) {
        // Sends the whole edited list: name and description only when not null, plus visibility,
        // can_add and need_filter "True". Books go as a JSON array of {"id","desc"}, taken from
        // the checked BeanDetailBook entries only.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        /** 书单id **/
        params.put("booklist_id", detailBeanModel.mBeanUpdate.mId);
        params.put("need_filter", "True");
        /** 书单名 **/
        if (oldName != null) params.put("name", oldName);
        /** 书单描述 **/
        if (oldDescription != null) params.put("description", oldDescription);
        /** 用户名 **/
        params.put("user_name", Account.getInstance().getUserName());
        /** 是否公开 **/
        params.put("is_public", detailBeanModel.mBeanUpdate.mIsPublic);
        /** 是否让人添加 **/
        params.put("can_add", detailBeanModel.mBeanUpdate.mCanAdd);
        /**
         *  书籍列表
         *  多本书用json数组表示：
         *  [{"id":"1","desc":""},{"id":"2","desc":""}]
         */
        ArrayList<AbsBeanDetail> detailBookList = detailBeanModel.mDetailBookList;
        // A null or empty detail list omits "books" entirely, while a non-empty list whose books
        // are all unchecked still sends "[]".
        if (detailBookList != null && detailBookList.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (AbsBeanDetail abs : detailBookList) {
                JSONObject jsonObject;
                try {
                    // Entries that are not BeanDetailBook are skipped; each checked book gets a
                    // fresh JSONObject, and a failure is logged so that only that book drops out.
                    if (abs instanceof BeanDetailBook) {
                        jsonObject = new JSONObject();
                        BeanDetailBook detailBook = (BeanDetailBook) abs;
                        // Example: a non-book entry, a checked ISBN book and an unchecked book
                        // yield one element, whose id comes from getISBNId() and whose desc is
                        // temp.desc.
                        if (detailBook.temp.checked) {
                            if (detailBook.isISBN()) {
                                jsonObject.put("id", detailBook.getISBNId());
                            } else {
                                jsonObject.put("id", detailBook.mBookId);
                            }
                            jsonObject.put("desc", detailBook.temp.desc);
                            jsonArray.put(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            params.put("books", jsonArray.toString());
        }
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_UPDATE_INFO), params);
    }


    /**
     * 获取书单详情
     *
     * @param bookListId 书单ID
     * @param listener   回调监听
     */
    public void getBookListInfo(@Nullable Callback2 binder, @Nullable String bookListId, boolean isEdit, int page, @Nullable ResultListener listener) {
        // An empty list id returns without a request. isEdit is sent as "1" or "0", and the
        // builder's cache is turned off so every call fetches fresh data. Unlike the two operate
        // calls, setPost(true) is not called, so the builder's default method applies.
        if (StringUtil.isEmpty(bookListId)) {
            return;
        }
        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/info";

        Map<String, String> params = RequestBuilder.newParams();
        params.put("bookListId", bookListId);
        params.put("isEdit", isEdit ? "1" : "0");
        params.put("page", String.valueOf(page));
        new RequestBuilder.Builder().url(url).params(params).setCacheEnabled(false).build().execute(binder, listener);
        if(binder != null){
            helper.add(binder);
        }
    }

    /**
     * 获取可以补充的所有书
     *
     * @param bookListId 书单ID
     * @param listener   请求回调监听
     */
    public void getSupplementBooksPage(String bookListId, int page, HttpListener listener) {
        // Differs from getSupplementBooks by adding the user name and using the REPLENISH2 URL.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("booklist_id", bookListId);
        params.put("page", "" + page);
        params.put("user_name", Account.getInstance().getUserName());
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_MORE), params);
    }

    /**
     * 删除补充书
     *
     * @param bookListId 书单ID
     * @param bookId     要删除书的ID
     * @param listener   请求回调监听
     */
    public void deleteSupplementBook(String bookListId, String bookId, HttpListener listener) {
        // The list id travels under the key "bklist_id", not the "booklist_id" used by the other
        // calls.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("book_id", bookId);
        params.put("bklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_DETELE), params);
    }

    /**
     * 补充书点赞
     *
     * @param bookListId 书单ID
     * @param bookId     要点赞书的ID
     * @param listener   请求回调监听
     */
    public void likeSupplementBook(String bookListId, String bookId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bookListId);
        // The book id is sent as "addition_id", next to the list id and user name.
        params.put("addition_id", bookId);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_DOLIKE), params);
    }


    /**
     * 提交评论
     *
     * @param bookListId 书单ID
     * @param content    回复内容
     * @param bookInfo   关联书籍信息 参照json串
     * @param replyId    回复的评论ID
     * @param listener   请求回调监听
     */
    public void submitReply(String bookListId, String content, String bookInfo, String replyId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        String userName = Account.getInstance().getUserName();
        params.put("booklist_id", bookListId);
        params.put("user_name", userName);

        // content is left out when it is empty or only whitespace; otherwise it is sent untrimmed,
        // so "  hi " goes out as "  hi " while "   " is omitted.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            params.put("content", content);
        }

        // bookInfo is forwarded as given under book_info_list, and replyId becomes "parent";
        // either is omitted when empty, so a top-level comment has no parent.
        if (!TextUtils.isEmpty(bookInfo)) {
            params.put("book_info_list", bookInfo);
        }

        if (!TextUtils.isEmpty(replyId)) {
            params.put("parent", replyId);
        }
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_SUBMIT_REPLY), params);
    }

    /**
     * 删除评论
     *
     * @param bookListId 书单ID
     * @param pdCmntId   书单评论ID
     * @param listener   请求回调监听
     */
    public void deleteComment(String bookListId, String pdCmntId, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        // Identifies the comment by cmnt_id together with its list id and the current user.
        params.put("cmnt_id", pdCmntId);
        params.put("booklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_DO_DETELE), params);
    }


    /**
     * 评论列表
     *
     * @param bookListId 书单ID
     * @param page       分页页码
     * @param listener   请求回调监听
     */
    public void getCommentList(String bookListId, int page, HttpListener listener) {
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("booklist_id", bookListId);
        // Comment listings page with the key "p", not the "page" used by the book list calls.
        params.put("p", "" + page);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_LIST), params);
    }

    /**
     * 对回复进行点赞
     *
     * @param commentId  评论ID
     * @param bookListId 书单ID
     * @param listener   请求回调监听
     */
    public void likeComment(String bookListId, String commentId, HttpListener listener) {
        // Parameters come list id first, then comment id, the reverse of the javadoc order; they
        // are sent as cmnt_id and booklist_id.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("cmnt_id", commentId);
        params.put("booklist_id", bookListId);
        params.put("user_name", Account.getInstance().getUserName());
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_DO_LIKE), params);
    }

    /**
     * 获取评论楼层
     *
     * @param pdCmntId 书单评论ID
     * @param page     分页页码
     * @param listener 请求回调监听
     */
    public void getCommentReplies(String pdCmntId, int page, HttpListener listener) {
        // Sends only the comment id and page "p", with no user name or list id.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("cmnt_id", pdCmntId);
        params.put("p", "" + page);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_DETAIL_REPLY), params);
    }

    /**
     * 评论详情
     */
    public void getCommentDetail(String pdCmntId, int page, HttpListener listener) {
        // Identical parameters to getCommentReplies; only the URL differs.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();
        params.put("cmnt_id", pdCmntId);
        params.put("p", "" + page);
        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_COMMENT_DETAIL), params);
    }

    /**
     * 修改书单信息接口[可以单独修改书单信息]
     *
     * @param beanDetail 书单详情model
     * @param listener   请求监听
     */
    public void updateBookListInfo(BeanDetail beanDetail, HttpListener listener) {
        // Posts to the same URL as updateBookListAndBooks but without a books field. Name and
        // description are always taken from mBeanUpdate, not from caller arguments.
        RequestSender sender = new HttpPoster(listener);
        Map<String, String> params = new ArrayMap<>();

        /** 书单id **/
        params.put("booklist_id", beanDetail.mBeanUpdate.mId);
        /** 书单名 **/
        params.put("name", beanDetail.mBeanUpdate.mName);
        /** 书单描述 **/
        params.put("description", beanDetail.mBeanUpdate.mDescription);
        /** 用户名 **/
        params.put("user_name", Account.getInstance().getUserName());
        /** 是否公开 **/
        params.put("is_public", beanDetail.mBeanUpdate.mIsPublic);
        /** 是否让人添加 **/
        params.put("can_add", beanDetail.mBeanUpdate.mCanAdd);

        ShareParams.addCommonParams(params);
        sender.post(URL.appendURLParamNoSign(URL.URL_BOOKLIST_UPDATE_INFO), params);
    }

    /**
     * 获取下载书籍信息
     */
    public void getDownloadBookInfo(String bookId, HttpEventListener httpEventListener) {
        // The book id is joined directly onto the URL, and URL.appendURLParam is used here instead
        // of the NoSign variant of every other call. Results arrive through the given
        // HttpEventListener rather than an HttpListener.
        HttpChannel mHttpChannel = new HttpChannel();
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookId;
        mHttpChannel.setHttpEventListener(httpEventListener);
        mHttpChannel.request(URL.appendURLParam(url));
    }

    /**
     * Delegates to helper.clear(), which holds only the binders registered by
     * operateBookInBookList, operateBookList and getBookListInfo; the HttpPoster and HttpChannel
     * requests are never added to it.
     */
    public void cancelAll() {
        helper.clear();
    }
}
