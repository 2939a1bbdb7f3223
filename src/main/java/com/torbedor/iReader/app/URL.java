/*
 * Builds every server address the app uses from one "host:port" value and adds common query
 * parameters to a URL. A static block calls setHost once when the class loads, so all address
 * fields are filled before any code reads them; a later setHost rebuilds them all and copies the
 * base into PluginRely and two mineapi.Urls fields. appendURLParamNoSign adds usr and ver through
 * commonParams and join. appendURLParam does the same, then appends a sign that the sign method
 * computes over the usr and ver values. replaceUrlParam sets one query parameter.
 */
package com.torbedor.iReader.app;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's server addresses. Every address is built from one host setting: the system property
 * "ireader.host" (host:port), by default this machine and the stand-in server's port; setHost
 * points them all somewhere else at run time.
 */
public class URL {
    /**
     * The system property read once, in the static block; changing it later has no effect unless
     * setHost is called.
     */
    public static final String HOST_PROPERTY = "ireader.host";
    public static final String DEFAULT_HOST = "127.0.0.1:8180";
    /** The key that signs the common parameters; the server checks the same. */
    public static final String SIGN_KEY = "ireader_client";

    /**
     * The raw "host:port" passed to setHost; getHostName reads it, so setHost assigns it before
     * deriving TNC_HOST.
     */
    public static String HOST;
    /** The remote domain config's server (it answers only over TLS): the host setting's port + 1. */
    public static String TNC_HOST;
    public static String URL_BASE_PHP;
    public static String URL_ONLINE_HOMEPAGE;
    public static String URL_ONLINE_CATEGORY;
    public static String URL_CHANNEL_VIP;
    public static String URL_CHANNEL_LISTEN_BOOK;
    public static String URL_FREE_MODE_SIGN_JUMP_DEFAULT;
    public static String URL_MARKET;
    public static String URL_BOOK_ONLINE_DETAIL;
    public static String URL_FREE_SHELF_REC_BOOK;
    public static String URL_BOOK_FREETIME;
    public static String URL_BOOK_DETAIL_CHAPTER;
    /** Comic reader (comicui): reading info, the chapter tail's more books, book circle, reward, report, batch buying. */
    public static String URL_CARTOON_READ_INFO;
    public static String URL_MORE_BOOK;
    public static String URL_CIRCLE_RECENT_COUNT;
    public static String URL_BOOK_BBS;
    public static String URL_BOOK_REWARD;
    public static String URL_BOOK_REPORT;
    public static String URL_CARTOON_ORDER_CREATEBATCH;
    /** The online page a reader returns to, if it was opened from one. */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    public static String URL_BOOK_DOWNLOAD_CMD;
    public static String URL_GET_DOWN_ONE_BOOK_INFO;
    public static String URL_USER_GIFT;
    public static String URL_PRICE_REMIND;
    public static String URL_READ_TIME_REWARD;
    public static String URL_BOOKLIST_DETAIL_PHP;
    public static String URL_BOOKLIST_DELETE_BOOK;
    public static String URL_BOOKLIST_DO_LIKE;
    public static String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
    public static String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
    public static String URL_BOOKLIST_REPLENISH_MORE;
    public static String URL_BOOKLIST_REPLENISH2_MORE;
    public static String URL_BOOKLIST_REPLENISH2_DETELE;
    public static String URL_BOOKLIST_REPLENISH2_DOLIKE;
    public static String URL_BOOKLIST_UPDATE_INFO;
    public static String URL_CREATE_SUPPOSITIONAL_BOOKLIST;
    public static String URL_COMMENT_SUBMIT_REPLY;
    public static String URL_COMMENT_DO_DETELE;
    public static String URL_COMMENT_LIST;
    public static String URL_COMMENT_DO_LIKE;
    public static String URL_COMMENT_DETAIL_REPLY;
    public static String URL_COMMENT_DETAIL;
    public static String URL_CHAPTER_UPDATE;
    public static String URL_ACCOUNT_TASK_REPORT;
    public static String URL_PACK_FEE;
    public static String URL_ACCOUNT_LOGIN;
    public static String URL_ACCOUNT_AUTH_CODE;
    public static String URL_ACCOUNT_USER_INFO;
    public static String URL_MINE_DATA;
    public static String URL_AVATAR_FRAME;
    public static String URL_MSG_LIST;
    public static String URL_MSG_READ;
    public static String URL_MSG_DELETE;
    public static String URL_HELPER_CENTER;
    public static String URL_SATISFATION;
    public static String URL_ACCOUNT_SHARE_RESULT;
    /** The chapter-end gift block of a book; callers append "&bookId=". */
    public static String URL_CHAP_GIFT;
    /** Where the gift block's background images lie, by file name. */
    public static String URL_GIFT_BACKGROUND;
    /** Serialized EPUBs: a book's chapter keys or packs (book id follows), zip, header, public resources, chapter list. */
    public static String URL_EBK3_KEY_DOWNLOAD;
    public static String URL_EPUB_ZIP_DOWNLOAD;
    public static String URL_EPUB_HEADER_DOWNLOAD;
    public static String URL_EPUB_PUB_RES_DOWNLOAD;
    public static String URL_CHAP_LIST_NEW;
    /** A scanned code on this host is the app's own link. */
    public static String BARCODE_URL;
    public static String PUSH_CID_BIND_URL;
    /** The day's notices; callers add "&package=..." straight after the "?". */
    public static String URL_SERVICE_NOTICE;
    /** The themes (skins) that can be downloaded. */
    public static String URL_THEME;
    /** The ad groups (splash ads) with their placements and creatives. */
    public static String URL_AD_LIST;
    /** The ideas of a book's chapters, and a paragraph's comments; a like on an idea. */
    /** Cloud notes and the cloud shelf. */
    public static String URL_VERSION;
    public static String URL_BACKUP;
    public static String URL_RESTORE;
    public static String URL_CLOUD_MY_NOTEBOOK;
    public static String URL_CLOUD_DEL;
    public static String URL_CLOUDBOOKLIST;
    public static String URL_CLOUDBOOKLIST_ALL;
    public static String URL_CLOUD_DELBOOK;
    public static String URL_CLOUD_NOTEBOOK_DEL;
    public static String URL_CLOUD_DEL_ALBUM;
    public static String URL_CLOUD_DELRESERVE;
    public static String URL_CLOUD_READ_TIME;
    public static String URL_IDEA_LIST;
    public static String URL_IDEA_COMMENT;
    public static String URL_PRAISE_IDEA;
    /** Listen mode: a chapter's audio link (code 0 and the address first in body). */
    public static String URL_TWS_AUDIO_LINK;
    /** The web pages' CSS/JS cache config: mirror domains, the files and their zip. */
    public static String URL_WEBVIEW_CACHE;

    /** Comics' data: chapter list, head and chapter orders, DRM token, update notice, danmu. */
    public static String URL_CARTOON_CHAP_LIST;
    public static String URL_CARTOON_HEAD_ORDER;
    public static String URL_CARTOON_CHAP_ORDER;
    public static String URL_CARTOON_DRM_TOKEN;
    public static String URL_GET_UPDATE_NOTIFY;
    public static String URL_CHANGE_UPDATE_NOTIFY;
    public static String URL_DANMU_COUNTS;
    public static String URL_DANMU_LIST;
    public static String URL_DANMU_POST;

    static {
        // Runs once when the class loads, so the address fields are never null when first read. It
        // also fills PluginRely and mineapi.Urls as a side effect.
        setHost(System.getProperty(HOST_PROPERTY, DEFAULT_HOST));
    }

    /** The host setting's host name, without its port. */
    public static String getHostName() {
        return HOST.split(":")[0];
    }

    /**
     * Rebuilds every address on the given host ("host:port").
     */
    public static synchronized void setHost(String host) {
        // Must come before the TNC_HOST line, because getHostName reads HOST rather than the
        // argument.
        HOST = host;
        URL_BASE_PHP = "http://" + host;
        TNC_HOST = getHostName() + ":" + (Integer.parseInt(host.replaceAll(".*:", "")) + 1);
        URL_ONLINE_HOMEPAGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index";
        URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Category";
        URL_CHANNEL_VIP = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Vip";
        URL_CHANNEL_LISTEN_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Listen";
        URL_FREE_MODE_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Welfare.Sign";
        URL_MARKET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Market.Index";
        // Addresses ending in "=" or "?", like this one, are prefixes. The caller appends the book
        // id or the query itself.
        URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Detail.Index&bid=";
        URL_FREE_SHELF_REC_BOOK = URL_BASE_PHP + "/zybk/api/bookshelf/rec";
        URL_BOOK_FREETIME = URL_BASE_PHP + "/zybk/api/book/freetime";
        URL_BOOK_DETAIL_CHAPTER = URL_BASE_PHP + "/zybk/api/detail/chapter?";
        URL_CARTOON_READ_INFO = URL_BASE_PHP + "/zybk/api/cartoon/readinfo?bid=";
        URL_MORE_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.More&bid=";
        URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/zybk/api/circle/recentcount?from=cartoon";
        URL_BOOK_BBS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Circle.Index&bid=";
        URL_BOOK_REWARD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Reward.Index&bid=";
        URL_BOOK_REPORT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Report.Index&bid=";
        URL_CARTOON_ORDER_CREATEBATCH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.OrderBatch";
        URL_BOOK_DOWNLOAD_CMD = URL_BASE_PHP + "/zybk/api/book/download?bid=";
        URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/zybk/api/book/downinfo?bid=";
        URL_USER_GIFT = URL_BASE_PHP + "/zybk/api/user/gift";
        URL_PRICE_REMIND = URL_BASE_PHP + "/zybk/api/bookshelf/priceremind";
        URL_READ_TIME_REWARD = URL_BASE_PHP + "/zybk/api/bookshelf/readreward";
        URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/zybooklist/detail/index?type=detail";
        URL_BOOKLIST_DELETE_BOOK = URL_BASE_PHP + "/zybooklist/detail/delete";
        URL_BOOKLIST_DO_LIKE = URL_BASE_PHP + "/zybooklist/detail/like";
        URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybooklist/collect/add";
        URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybooklist/collect/remove";
        URL_BOOKLIST_REPLENISH_MORE = URL_BASE_PHP + "/zybooklist/replenish/more";
        URL_BOOKLIST_REPLENISH2_MORE = URL_BASE_PHP + "/zybooklist/replenish2/more";
        URL_BOOKLIST_REPLENISH2_DETELE = URL_BASE_PHP + "/zybooklist/replenish2/delete";
        URL_BOOKLIST_REPLENISH2_DOLIKE = URL_BASE_PHP + "/zybooklist/replenish2/like";
        URL_BOOKLIST_UPDATE_INFO = URL_BASE_PHP + "/zybooklist/detail/update";
        URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_BASE_PHP + "/zybooklist/detail/create";
        URL_COMMENT_SUBMIT_REPLY = URL_BASE_PHP + "/zybooklist/comment/submit";
        URL_COMMENT_DO_DETELE = URL_BASE_PHP + "/zybooklist/comment/delete";
        URL_COMMENT_LIST = URL_BASE_PHP + "/zybooklist/comment/list";
        URL_COMMENT_DO_LIKE = URL_BASE_PHP + "/zybooklist/comment/like";
        URL_COMMENT_DETAIL_REPLY = URL_BASE_PHP + "/zybooklist/comment/replies";
        URL_COMMENT_DETAIL = URL_BASE_PHP + "/zybooklist/comment/detail";
        URL_CHAPTER_UPDATE = URL_BASE_PHP + "/zybk/api/bookshelf/chapterupdate";
        URL_ACCOUNT_TASK_REPORT = URL_BASE_PHP + "/zybk/api/task/report";
        URL_PACK_FEE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Pack.Fee";
        URL_ACCOUNT_SHARE_RESULT = URL_BASE_PHP + "/zybk/api/account/share";
        URL_CHAP_GIFT = URL_BASE_PHP + "/zybk/api/chapter/gift?from=chapterEnd";
        URL_GIFT_BACKGROUND = URL_BASE_PHP + "/zybk/api/chapter/giftbg";
        URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/zybk/api/epub/key?bid=";
        URL_EPUB_ZIP_DOWNLOAD = URL_BASE_PHP + "/zybk/api/epub/zip?bid=";
        URL_EPUB_HEADER_DOWNLOAD = URL_BASE_PHP + "/zybk/api/epub/header?bid=";
        URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/zybk/api/epub/pubres?from=chapter";
        URL_CHAP_LIST_NEW = URL_BASE_PHP + "/zybk/api/epub/chaplist?from=chapter";
        BARCODE_URL = URL_BASE_PHP + "/zybk/api/barcode?code=";
        PUSH_CID_BIND_URL = URL_BASE_PHP + "/zybk/api/push/bind";
        URL_SERVICE_NOTICE = URL_BASE_PHP + "/zybk/api/service/notice?";
        URL_THEME = URL_BASE_PHP + "/zybk/api/theme/list";
        URL_AD_LIST = URL_BASE_PHP + "/zyad/api/list";
        URL_VERSION = URL_BASE_PHP + "/zycloud/api/version";
        URL_BACKUP = URL_BASE_PHP + "/zycloud/api/backup";
        URL_RESTORE = URL_BASE_PHP + "/zycloud/api/restore";
        URL_CLOUD_MY_NOTEBOOK = URL_BASE_PHP + "/zycloud/api/notebooks";
        URL_CLOUD_DEL = URL_BASE_PHP + "/zycloud/api/delnotes";
        URL_CLOUDBOOKLIST = URL_BASE_PHP + "/zycloud/api/books";
        URL_CLOUDBOOKLIST_ALL = URL_BASE_PHP + "/zycloud/api/books?all=1";
        URL_CLOUD_DELBOOK = URL_BASE_PHP + "/zycloud/api/delbooks";
        URL_CLOUD_NOTEBOOK_DEL = URL_BASE_PHP + "/zycloud/api/delnotebook";
        URL_CLOUD_DEL_ALBUM = URL_BASE_PHP + "/zycloud/api/delalbum?";
        URL_CLOUD_DELRESERVE = URL_BASE_PHP + "/zycloud/api/delreserve";
        URL_CLOUD_READ_TIME = URL_BASE_PHP + "/zycloud/api/readtime";
        URL_IDEA_LIST = URL_BASE_PHP + "/zybk/api/idea/list";
        URL_IDEA_COMMENT = URL_BASE_PHP + "/zybk/api/idea/comment";
        URL_PRAISE_IDEA = URL_BASE_PHP + "/zybk/api/idea/praise";
        URL_TWS_AUDIO_LINK = URL_BASE_PHP + "/zybk/api/tws/link";
        URL_WEBVIEW_CACHE = URL_BASE_PHP + "/zybk/api/webview/cache";
        URL_ACCOUNT_LOGIN = URL_BASE_PHP + "/zyuc/api/login";
        URL_ACCOUNT_AUTH_CODE = URL_BASE_PHP + "/zyuc/api/authcode";
        URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/zyuc/api/userinfo";
        URL_MINE_DATA = URL_BASE_PHP + "/zybk/api/mine/data";
        URL_AVATAR_FRAME = URL_BASE_PHP + "/zyuc/api/avatarframe";
        URL_MSG_LIST = URL_BASE_PHP + "/zymsg/api/list";
        URL_MSG_READ = URL_BASE_PHP + "/zymsg/api/read";
        URL_MSG_DELETE = URL_BASE_PHP + "/zymsg/api/delete";
        URL_HELPER_CENTER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Help.Feedback";
        URL_SATISFATION = URL_BASE_PHP + "/zybook3/app/app.php?ca=Help.Satisfaction";
        // Fields of another class are rebuilt here too, so they follow every host change.
        mineapi.Urls.PROPERTY_URL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Account.Property";
        mineapi.Urls.PREFERENCE_URL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Setting.Preference";
        URL_CARTOON_CHAP_LIST = URL_BASE_PHP + "/zybk/api/cartoon/chapters?bid=";
        URL_CARTOON_HEAD_ORDER = URL_BASE_PHP + "/zybk/api/cartoon/order?kind=head";
        URL_CARTOON_CHAP_ORDER = URL_BASE_PHP + "/zybk/api/cartoon/order?kind=chapter";
        URL_CARTOON_DRM_TOKEN = URL_BASE_PHP + "/zybk/api/cartoon/drm?from=reader";
        URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/zybk/api/cartoon/notify?from=reader";
        URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/zybk/api/cartoon/notify/change?from=reader";
        URL_DANMU_COUNTS = URL_BASE_PHP + "/zybk/api/danmu/counts?from=reader";
        URL_DANMU_LIST = URL_BASE_PHP + "/zybk/api/danmu/list?from=reader";
        URL_DANMU_POST = URL_BASE_PHP + "/zybk/api/danmu/post";
        // Copied last, so the plugin side gets the same base as every address above after each
        // setHost.
        PluginRely.URL_BASE_PHP = URL_BASE_PHP;
    }

    /**
     * Adds the common parameters (user, version) and their signature.
     */
    public static String appendURLParam(String url) {
        // A TreeMap keeps the signed keys in name order, usr before ver. The sign method sorts
        // again anyway.
        Map<String, String> signed = new TreeMap<>();
        // A null url is matched as "" so the matcher can be built. The group stops at the next "&"
        // or "#", and only the first usr is used.
        java.util.regex.Matcher usr = java.util.regex.Pattern.compile("[?&]usr=([^&#]*)").matcher(url == null ? "" : url);
        // If the URL already carries usr, its decoded value is signed instead of the account's
        // name. commonParams then adds no second usr, so the signed value matches the one sent.
        signed.put("usr", usr.find() ? decode(usr.group(1)) : Account.getInstance().getUserName());
        signed.put("ver", version());
        // The signature covers only usr and ver, not the URL's other parameters. The no-sign step
        // always appends ver, so the URL has a "?" and "&" is the right separator here.
        return appendURLParamNoSign(url) + "&sign=" + sign(signed);
    }

    /**
     * Adds the common parameters without a signature.
     */
    public static String appendURLParamNoSign(String url) {
        return join(url, commonParams(url));
    }

    /**
     * Sets the query parameter to the value, adding it when the URL has none of that name.
     */
    public static String replaceUrlParam(String url, String key, String value) {
        // A null or empty url is returned unchanged rather than turned into "?key=value".
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Pattern.quote makes regex characters in the key match literally. The value part stops at
        // the next "&" or "#", so the following parameters and the fragment survive.
        String pattern = "([?&])" + java.util.regex.Pattern.quote(key) + "=[^&#]*";
        // find, not matches, so the parameter can sit anywhere after "?" or "&".
        if (java.util.regex.Pattern.compile(pattern).matcher(url).find()) {
            // "$1" puts back the "?" or "&" that preceded the parameter. Every occurrence of the
            // key is replaced: "a?x=1&y=2" with y set to "a b" gives "a?x=1&y=a+b".
            return url.replaceAll(pattern, "$1" + key + "=" + encode(value));
        }
        // With no such parameter, "?" starts a query and "&" extends one: "a" gives "a?y=v", and
        // "a?x=1" gives "a?x=1&y=v".
        return url + (url.contains("?") ? "&" : "?") + key + "=" + encode(value);
    }

    /**
     * MD5 over the parameters sorted by name ("k=v&k=v") and the sign key.
     */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys whatever map type the caller passes, so the same
        // parameters always yield the same string.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping "sign" lets a map that already holds a signature be re-signed with the same
            // result.
            if (!"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        // Each pair ends in "&", so the key follows the last pair directly. For usr=bob and
        // ver=1.0 the hashed text is "usr=bob&ver=1.0&" followed by SIGN_KEY.
        return MD5.md5(sb.append(SIGN_KEY).toString());
    }

    private static Map<String, String> commonParams(String url) {
        Map<String, String> params = new TreeMap<>();
        // matches needs the whole string, so the leading and trailing ".*" make this a search for
        // "?usr=" or "&usr=" anywhere. A usr already in the URL is not added twice.
        if (url == null || !url.matches(".*[?&]usr=.*")) {
            params.put("usr", Account.getInstance().getUserName());
        }
        // ver is always added, so the result is never empty and join always appends at least one
        // parameter.
        params.put("ver", version());
        return params;
    }

    private static String version() {
        // Returns "" until an app context exists, so URLs built that early carry an empty ver and
        // sign over an empty version.
        return APP.getAppContext() == null ? "" : DeviceInfor.getAppVersionName(APP.getAppContext());
    }

    private static String join(String url, Map<String, String> params) {
        // A null url is treated as "", so the result then begins with "?".
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        // With no "?", the first parameter opens the query. If the URL ends in "?" or "&", 0 marks
        // that no separator is needed. Otherwise "&" is used: "x?" gives "x?usr=..", and "x?a=1"
        // gives "x?a=1&usr=..".
        char sep = sb.indexOf("?") < 0 ? '?' : (sb.charAt(sb.length() - 1) == '?' || sb.charAt(sb.length() - 1) == '&' ? 0 : '&');
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sep != 0) {
                sb.append(sep);
            }
            sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
            // Every parameter after the first is joined with "&".
            sep = '&';
        }
        return sb.toString();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty value, for example "usr=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
