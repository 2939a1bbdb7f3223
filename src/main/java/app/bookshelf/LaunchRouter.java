/*
 * Routes outside entry points (launch Intents, push notifications, splash bundles and clipboard
 * payloads) to the app's screens, downloads and plugins. routeIntent is the main entry: it tests
 * the Intent's data URI against app schemes and then a fixed series of prefixes. Push and splash
 * URIs continue into handlePushActionBundle or handleActionBundle, which switch on a numeric
 * "action" string read from the extras. Push-to-shelf data flows through parseShelfPushInfo, then
 * handlePushShelfInfo, then addBooksToShelf. Plain file or content URIs are resolved to a path,
 * filtered, and passed to openLocalFile, which picks a reader or plugin by file type. Every member
 * is static and no fields are shared; state lives in the preference stores, the book database and
 * the download manager.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import chapter.update.BookUpdateChecker;

import launch.BookOpener;
import bookopen.BookOpener2;
import launch.CloudLoginHelper;
import web.WebLauncher;

import app.shelf.SchemeHelper;

import cartoon.CartoonUtil;

import download.DownloadManager;

import download.DownloadStarter;

import online.OnlineBookItem;

import softupdate.SoftUpdater;

import wps.open.WpsOpenManager;

import router.ActivityNavigator;

import downloadinfo.DownloadInfoParser;

import push2.PushBookInfo;
import push2.PushHelper;
import push2.PushActionHandler;

import common.StringUtil;
import common.PluginOpener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部启动 Intent、推送和剪贴板跳转的路由。
 */
public class LaunchRouter {

    /**
     * Action codes read by handleActionBundle from the splash bundle's numeric "action" string;
     * 102 and 103 are declared out of numeric order, which does not change the switch.
     */
    public static final int ACTION_OPEN_SCHEME_URL = 1;
    public static final int ACTION_OPEN_BROWSER = 2;
    public static final int ACTION_START_PLUGIN = 100;
    public static final int ACTION_STUB_101 = 101;
    public static final int ACTION_CAPTURE_SCAN = 103;
    public static final int ACTION_OPEN_MAIN = 102;
    public static final int ACTION_BOOK_CHANNEL = 104;
    public static final int ACTION_STUB_105 = 105;

    /**
     * 打开书单频道页。
     */
    public static final void openBookListChannel(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityBookListChannel.class));
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 剪贴板中是否有可执行的第三方跳转数据（不清空剪贴板）。
     */
    public static final boolean shouldJumpFromClipboard(Context context) {
        try {
            // Only the first clip item is read; its text must be Base64 of a JSON object with an
            // Action string and a Data object holding OpenType.
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Non-String clip text, bad Base64, invalid JSON or a missing Data object all
                // throw inside the try and end in false.
                String encoded = (String) clip.getItemAt(0).getText();
                String decoded = new String(Base64.decode(encoded, 0));
                LOG.E("Chw", "jumpClipboard " + decoded);
                JSONObject jsonObject = new JSONObject(decoded);
                String action = jsonObject.optString("Action");
                JSONObject data = jsonObject.optJSONObject("Data");
                String openType = data.optString("OpenType");
                if ("third_part_jump".equals(action)) {
                    // With OpenType "once" the jump is refused when HAS_STARTED_APP is set, and
                    // also when that flag was never stored, because its default here is true.
                    if ("once".equals(openType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
            // 剪贴板内容不是跳转数据时忽略
        }
        return false;
    }

    /**
     * 从下载地址的 &bid= 参数中解析书籍 id，解析不到时返回 0。
     */
    public static final int parseBookId(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        int bookId = 0;
        try {
            // Example: "a?x=1&bid=123&c=2" gives the segment "123&c=2", endIndex 3 and value 123;
            // without a later '&' the whole tail is used.
            int startIndex = path.indexOf("&bid=");
            if (startIndex != -1) {
                String bidSegment = path.substring(startIndex + "&bid=".length());
                int endIndex = bidSegment.indexOf('&') < 0 ? bidSegment.length() : bidSegment.indexOf('&');
                // endIndex is 0 when "&bid=" ends the string or is followed directly by '&', and
                // the result then stays 0.
                if (endIndex > 0) {
                    String value = bidSegment.substring(0, endIndex);
                    // A non-numeric or out-of-int-range value throws NumberFormatException, which
                    // is logged and leaves 0.
                    bookId = Integer.parseInt(value);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return bookId;
    }

    /**
     * Intent 是否为应用 Scheme、推送或闪屏跳转。
     */
    public static final boolean isPushOrSplashIntent(Intent intent) {
        if (intent == null || intent.getDataString() == null) {
            return false;
        }
        Uri uri = intent.getData();
        String url = intent.getDataString();
        return uri.getScheme() != null && SchemeHelper.isAppScheme(uri.getScheme())
            || url.toLowerCase().startsWith("three://push/getui")
            || url.toLowerCase().startsWith("splash://url");
    }

    /**
     * 执行剪贴板中的第三方跳转数据，执行前清空剪贴板。
     */
    public static final boolean handleClipboardJump(Context context) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Unlike shouldJumpFromClipboard, toString() is used, so any CharSequence text is
                // accepted; null text still throws and ends in false.
                String encoded = clip.getItemAt(0).getText().toString();
                String decoded = new String(Base64.decode(encoded, 0));
                LOG.E("Chw", "jumpClipboard " + decoded);
                JSONObject jsonObject = new JSONObject(decoded);
                String action = jsonObject.optString("Action");
                JSONObject data = jsonObject.optJSONObject("Data");
                String openType = data.optString("OpenType");
                if ("third_part_jump".equals(action)) {
                    // The clipboard is cleared as soon as the action matches, before the once
                    // check, so a matching payload is consumed even when it is refused.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("label", ""));
                    if ("once".equals(openType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                        return false;
                    }
                    Intent intent = new Intent();
                    // The text, still Base64-encoded, is placed after the reader scheme's "://"
                    // and parsed by BookOpener.openFromIntent, which is given a null Activity.
                    intent.setData(Uri.parse("zhangyueireader"
                        + "://" + encoded));
                    BookOpener.openFromIntent(null, intent);
                    return true;
                }
            }
        } catch (Exception ignored) {
            // 剪贴板内容不是跳转数据时忽略
        }
        return false;
    }

    /**
     * 将推送的书籍加入书架：已存在的跳过，漫画直接处理，本地文件直接入库，其余开始下载。
     */
    public static final void addBooksToShelf(Activity activity, int auto, ArrayList<PushBookInfo> books) {
        // Downloads start automatically when auto is 1 or when Device.getNetType() returns 3; any
        // other combination passes false to downloadBook.
        boolean autoDownload = auto == 1;
        if (Device.getNetType() == 3) {
            autoDownload = true;
        }

        for (PushBookInfo pushBookInfo : books) {
            String filePath = pushBookInfo.getFilePath();
            // Books are matched by file path, so one already in the database is skipped with no
            // download and no update.
            BookItem bookItem = DBAdapter.getInstance().queryBook(filePath);
            if (bookItem != null) {
                continue;
            }

            try {
                // Cartoon-type entries go to CartoonUtil with the book id as a string and are
                // neither inserted nor downloaded here.
                if (CartoonUtil.isCartoonType(pushBookInfo.catalogType)) {
                    CartoonUtil.openCartoon(String.valueOf(pushBookInfo.bookId), 1, 1);
                    continue;
                }
                // A file already on disk is registered directly as type 9 with download status 0,
                // size 0, read time now, and the shelf class currently selected in the general
                // config.
                if (FILE.isExist(filePath)) {
                    BookItem item = new BookItem();
                    item.mFile = filePath;
                    item.mName = FILE.getNameNoPostfix(filePath);
                    item.mCoverPath = PATH.getCoverPathName(filePath);
                    item.mBookID = pushBookInfo.bookId;
                    item.mDownStatus = 0;
                    item.mReadTime = System.currentTimeMillis();
                    item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    item.mType = 9;
                    item.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(item);
                    continue;
                }
            } catch (Exception ignored) {
                // 出错时按下载处理
            }

            // Reached when the file is absent or when the cartoon or insert step threw; the
            // attributes carry the catalog fields, with version 0 and getDRMAuth false.
            HashMap<String, Object> iattrs = new HashMap<String, Object>();
            iattrs.put("getDRMAuth", Boolean.FALSE);
            iattrs.put("bookVersion", 0);
            iattrs.put("resourceName", pushBookInfo.genreName);
            iattrs.put("resourceId", pushBookInfo.genreId);
            iattrs.put("resourceType", pushBookInfo.catalogType);
            iattrs.put("resourceVersion", pushBookInfo.orderId);
            DownloadManager.getInstance().downloadBook(pushBookInfo.bookId,
                filePath,
                0,
                pushBookInfo.url,
                autoDownload,
                iattrs);
        }

        // Message 3004 is sent once after the loop, even when every book was skipped or the list
        // was empty.
        Message message = new Message();
        message.what = 3004;
        APP.sendMessage(message);
    }

    /**
     * 按 Intent 的数据地址分发到对应的业务动作。
     */
    public static final void routeIntent(Activity activity, Intent intent) {
        // Every exception below, including NumberFormatException or JSONException from the bundle
        // handlers, is caught at the end and only printed.
        try {
            Uri uri = intent.getData();
            Bundle extras = intent.getExtras();
            if (uri == null) {
                return;
            }

            String url = uri.toString();
            if (StringUtil.isEmpty(url)) {
                return;
            }

            String scheme = uri.getScheme();
            // The order of tests matters: an app scheme wins over every prefix, and the "http"
            // test also catches https, so only other URIs reach the push, splash and file handling
            // below.
            if (!TextUtils.isEmpty(scheme) && SchemeHelper.isAppScheme(scheme)) {
                SchemeHelper.handleScheme(uri, false);
            } else if (url.startsWith("local://CheckUpdateOnline")) {
                resetPushBuState();
            } else if (url.startsWith("local://SoftUpdateCheck")) {
                checkSoftUpdate(activity);
            } else if (url.startsWith("local://SoftDown")) {
                // The SoftDown and SoftPage URIs take their details from the extras; SoftPage
                // falls back to the market URL when the URL extra is blank.
                FileDownloadInfor fileDownloadInfor = DownloadInfoParser.fromBundle(extras);
                startSoftDownload(activity, fileDownloadInfor);
            } else if (url.startsWith("local://SoftPage")) {
                String marketUrl = extras.getString("URL");
                if (StringUtil.isBlank(marketUrl)) {
                    marketUrl = URL.URL_MARKET;
                }
                openUrlOrMarket(activity, marketUrl);
            } else if (url.toLowerCase().startsWith("http")) {
                openUrlInApp(activity, url);
            } else {
                String path;
                if (url.toLowerCase().startsWith("three://push/getui")) {
                    // deviceId is read before the extras check so it is set on both paths, while
                    // pushId and pushPayload stay empty when there are no extras.
                    String deviceId = PushHelper.loadYunbaCid();
                    String pushPayload = "";
                    String pushId = "";
                    if (extras != null) {
                        deviceId = PushHelper.loadYunbaCid();
                        pushId = extras.getString("pushId");
                        extras.getString("pushType");
                        pushPayload = extras.getString("pushExtral");
                        String vendorAction = extras.getString("vendorAction");
                        String vendorType = extras.getString("vendorPushType");
                        String title = extras.getString("title");
                        String subtitle = extras.getString("subtitle");
                        String sendWay = extras.getString("send_way");

                        // Click parameters reported for this push; send_way is added only when
                        // present.
                        ArrayMap<String, String> actionParms = new ArrayMap<String, String>();
                        actionParms.put("push_id", pushId);
                        actionParms.put("push_type", vendorType);
                        actionParms.put("action", vendorAction);
                        actionParms.put("title", title);
                        actionParms.put("subtitle", subtitle);
                        if (!TextUtils.isEmpty(sendWay)) {
                            actionParms.put("send_way", sendWay);
                        }
                        PushActionHandler.onPushClick(actionParms);

                        // The pk value written into an http url inside the data JSON depends on
                        // the stored EnablePlatformPush string; the rewritten JSON is put back
                        // into extras so handlePushActionBundle reads it.
                        boolean enablePlatformYunba = "yunba".equals(
                            SPHelper.getInstance().getString("EnablePlatformPush", null)
                        );

                        try {
                            String data = extras.getString("data");
                            JSONObject jsonObject = new JSONObject(data);
                            String rawUrl = jsonObject.optString("url");
                            if (!TextUtils.isEmpty(rawUrl) && rawUrl.startsWith("http")) {
                                rawUrl = URL.replaceUrlParam(
                                    rawUrl,
                                    "pk",
                                    enablePlatformYunba ? "client_push_yunba" : "client_push_umeng"
                                );
                                jsonObject.put("url", rawUrl);
                                extras.putString("data", jsonObject.toString());
                            }
                        } catch (Exception e) {
                            // A missing or malformed data extra only skips the rewrite; routing
                            // continues.
                            LOG.e(e);
                        }

                        // An event named by the bid extra is logged with the push and device ids,
                        // only when bid is non-empty.
                        String bid = extras.getString("bid");
                        if (!TextUtils.isEmpty(bid)) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("pushid", pushId);
                            map.put("deviceId", deviceId);
                            BEvent.event(bid, map);
                        }
                    } else {
                        BEvent.event("push01");
                    }

                    // Both paths report the open and then dispatch the bundle by its push action
                    // code.
                    PushActionHandler.getInstance().onPushOpened(pushId, pushPayload, deviceId);
                    handlePushActionBundle(activity, extras);
                } else if (url.toLowerCase().startsWith("splash://url")) {
                    handlePushActionBundle(activity, extras);
                } else if (url.startsWith("local://LBS")) {
                    if (extras != null && extras.containsKey("NaviIndex")) {
                        int index = extras.getInt("NaviIndex", 0);
                        String naviUrl = extras.getString("Url");
                        unusedStubWithUrl(activity, naviUrl, index);
                    }
                } else if (url.toLowerCase().startsWith("androidzhangyueireader")) {
                    BookOpener.openFromAndroidIntent(intent);
                } else if (url.toLowerCase().startsWith("zhangyueireader")) {
                    BookOpener.openFromIntent(null, intent);
                } else if (url.toLowerCase().startsWith("local://download/notification")) {
                    startPluginDownload(activity);
                } else if (url.startsWith("splash://welcome")) {
                    handleActionBundle(activity, extras);
                } else {
                    // Any other URI is treated as a file: file URIs give their path, content URIs
                    // give an internal path when sandboxed or are copied into the duplicates
                    // directory, and other schemes start empty.
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        path = uri.getPath();
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        if (PATH.isSandBox(uri.getPath())) {
                            path = Util.parseInternalPath(uri);
                        } else {
                            path = Util.parseAndCopyUriFile(
                                activity,
                                uri,
                                PATH.getDuplicatesDir().getCanonicalPath() + File.separator
                            );
                        }
                    } else {
                        path = "";
                    }

                    // When no path was found, two more parsers are tried in turn; an empty result
                    // still passes the filter and openLocalFile returns on it.
                    if (TextUtils.isEmpty(path)) {
                        path = Util.parseUriFile(activity, uri);
                        if (TextUtils.isEmpty(path)) {
                            path = Util.parseUriByFileProviderRoot(uri);
                        }
                    }

                    // 拒绝含相对路径的文件，以及应用私有目录（按实际路径）中 books 目录与复制目录以外的文件
                    String canonicalPath = TextUtils.isEmpty(path) ? "" : new File(path).getCanonicalPath();
                    // Matches canonical paths under /data/data/<package>/, /data/user/N/<package>/
                    // or /data/user_de/N/<package>/, with the package name quoted so its dots are
                    // literal.
                    boolean privatePath = canonicalPath.matches("/data/(data|user(_de)?/\\d+)/" + Pattern.quote(APP.getPackageName()) + "/.*");
                    // Example: /sdcard/a.txt passes; /data/data/<package>/files/x.txt is refused
                    // for lacking /books/; a link whose canonical path lands in
                    // /data/user/0/<package>/shared_prefs is refused by the canonical test even if
                    // its raw path looks outside.
                    if (!TextUtils.isEmpty(path) && (path.contains("./") || path.contains("..")
                        || path.startsWith("/data/data/" + APP.getPackageName()) && !path.contains("/books/")
                        || privatePath && !canonicalPath.contains("/books/")
                        && !canonicalPath.startsWith(PATH.getDuplicatesDir().getCanonicalPath() + File.separator))) {
                        return;
                    }

                    openLocalFile(activity, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将在线书籍列表加入书架：已存在的跳过，漫画直接处理，本地文件直接入库，其余开始下载。
     */
    public static final void addOnlineBooksToShelf(Activity activity, ArrayList<OnlineBookItem> books) {
        for (OnlineBookItem item : books) {
            String filePath = item.getFilePath();
            BookItem bookItem = DBAdapter.getInstance().queryBook(filePath);
            if (bookItem != null) {
                continue;
            }

            try {
                if (CartoonUtil.isCartoonType(item.catalogType)) {
                    CartoonUtil.openCartoon(String.valueOf(item.bookId), 1, 1);
                    continue;
                }
                if (FILE.isExist(filePath)) {
                    BookItem newItem = new BookItem();
                    newItem.mFile = filePath;
                    newItem.mName = FILE.getNameNoPostfix(filePath);
                    newItem.mCoverPath = PATH.getCoverPathName(filePath);
                    newItem.mBookID = item.bookId;
                    newItem.mDownStatus = 0;
                    newItem.mReadTime = System.currentTimeMillis();
                    newItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    newItem.mType = 9;
                    newItem.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(newItem);
                    continue;
                }
            } catch (Exception ignored) {
                // 出错时按下载处理
            }

            HashMap<String, Object> iattrs = new HashMap<String, Object>();
            iattrs.put("getDRMAuth", Boolean.FALSE);
            iattrs.put("bookVersion", 0);
            iattrs.put("resourceName", item.genreName);
            iattrs.put("resourceId", item.genreId);
            iattrs.put("resourceType", item.catalogType);
            iattrs.put("resourceVersion", item.orderId);
            // Unlike addBooksToShelf, downloads here always pass true for the automatic flag.
            DownloadManager.getInstance().downloadBook(item.bookId,
                filePath,
                0,
                item.url,
                true,
                iattrs);
        }

        // Message 3004 is sent once per call, however many books were handled.
        Message message = new Message();
        message.what = 3004;
        APP.sendMessage(message);
    }

    /**
     * 打开网页，地址为空时打开应用市场页。
     */
    public static final void openUrlOrMarket(Activity activity, String url) {
        if (StringUtil.isEmpty(url)) {
            url = URL.URL_MARKET;
        }
        WebLauncher.openUrl(activity, url, true);
    }

    /**
     * 在应用内打开网页。
     */
    public static final void openUrlInApp(Activity activity, String url) {
        WebLauncher.openWebPage(activity, url, false);
    }

    /**
     * 清空推送公告的本地状态并重新检查更新。
     */
    public static final void resetPushBuState() {
        // Both temporary preference values are reset before updateBulletin and checkUpdate run, so
        // those calls start from cleared values.
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushActionHandler.getInstance().updateBulletin(-1000);
        BookUpdateChecker.getInstance().setTingEnabled(false);
        BookUpdateChecker.getInstance().checkUpdate();
    }

    /**
     * 检查软件更新。
     */
    public static final void checkSoftUpdate(Activity activity) {
        SoftUpdater.check();
    }

    /**
     * 开始下载软件安装包。
     */
    public static final void startSoftDownload(Activity activity, FileDownloadInfor infor) {
        DownloadStarter.start(activity, infor);
    }

    public static final void openMainShelf(Activity activity) {
        // Reached from action 102 in handleActionBundle and shelf type 9 in handlePushShelfInfo.
        CloudLoginHelper.open(activity);
    }

    /**
     * 打开插件下载页。
     */
    public static final void startPluginDownload(Activity activity) {
        Plugin.startDownload(activity, null);
    }

    public static final void finishActivity(Activity activity) {
        activity.finish();
    }

    /**
     * 打开扫码页，分屏模式下只提示。
     */
    public static final void startCaptureScan(Activity activity) {
        // In multi-window mode only a toast is shown and no scan page opens.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(activity, CaptureActivity.class);
            // Request code 32768 identifies the scan result in the calling Activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 32768);
            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Throwable e) {
            // Any Throwable from the launch or transition is passed to
            // CrashHandler.throwCustomCrash rather than swallowed.
            CrashHandler.throwCustomCrash(e);
        }
    }

    /**
     * 按文件类型用对应的阅读器或插件打开本地文件。
     */
    public static final void openLocalFile(Activity activity, String localPath) {
        // Returns without action on an empty path or a file that does not exist.
        if (StringUtil.isEmpty(localPath)) {
            return;
        }
        File file = new File(localPath);
        if (!FILE.isExist(localPath)) {
            return;
        }

        FileItem fileItem = new FileItem(file);
        Class targetClass;
        // Type checks run in order, so a file that satisfies several FileItem tests takes the
        // first matching branch.
        if (fileItem.isCHM() || fileItem.isHTML()) {
            targetClass = Activity_BookBrowser_HTML.class;
        } else if (fileItem.isPDF()) {
            // Without pluginwebdiff_pdf only the install prompt appears; with it, the latest
            // plugin version is loaded first so ActivityPDF2 can be found by name, and any failure
            // is logged and nothing opens.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                promptPdfPluginInstall();
                return;
            }
            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                targetClass = IreaderApplication.getInstance().getClassLoader()
                    .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
            } catch (Throwable e) {
                LOG.e(e);
                return;
            }
        } else if (fileItem.isOffice()) {
            // Office files go to openBookWithSource with source 4 and never reach BookOpener2;
            // without plugin_office only the prompt appears.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                promptOfficePluginInstall();
                return;
            }
            WpsOpenManager.openBookWithSource(fileItem.mFile.getAbsolutePath(), 4);
            return;
        } else if (fileItem.isHWN()) {
            ActivityBookBrowserNotebook.start(activity, fileItem.getFullPath());
            return;
        } else {
            if (fileItem.isEpub()) {
                // An EPUB accepted by CartoonUtil opens there; otherwise it joins every other
                // unmatched type in the TXT browser.
                if (CartoonUtil.tryOpenCartoonEpub(fileItem.getFullPath())) {
                    return;
                }
            }
            targetClass = Activity_BookBrowser_TXT.class;
        }

        // Only the HTML, PDF and default branches arrive here, all opening with source 6.
        BookOpener2.openBook(activity, fileItem.getFullPath(), 6, targetClass);
    }

    /**
     * 打开插件页面。
     */
    public static final void openPluginPage(Activity activity, String url) {
        PluginOpener.openUrl(activity, url);
    }

    /**
     * 打开插件列表。
     */
    public static final void startPlugin(Activity activity) {
        Plugin.startPlugin(activity, null);
    }

    /**
     * 解析在线书籍列表 JSON，只保留有效的条目。
     */
    public static final ArrayList<OnlineBookItem> parseBookList(String body) throws JSONException {
        // Returns null for empty input but an empty list for "[]", so callers must handle both.
        if (StringUtil.isEmpty(body)) {
            return null;
        }

        JSONArray array = new JSONArray(body);
        ArrayList<OnlineBookItem> books = new ArrayList<OnlineBookItem>();
        int size = array.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            if (jsonObject == null) {
                continue;
            }

            OnlineBookItem item = new OnlineBookItem();
            // id, name, url and fileName are required: a missing one throws JSONException and a
            // non-numeric id throws NumberFormatException, ending the whole parse.
            item.bookId = Integer.parseInt(jsonObject.getString("id"));
            item.name = jsonObject.getString("name");
            item.url = jsonObject.getString("url");
            item.fileName = jsonObject.getString("fileName");

            // bookCatalog and its data object are optional; missing numbers default to 0 and a
            // missing genreName to an empty string.
            JSONObject dataJson = jsonObject.optJSONObject("bookCatalog");
            if (dataJson != null) {
                item.catalogType = dataJson.optInt("type");
                JSONObject dataItem = dataJson.optJSONObject("data");
                if (dataItem != null) {
                    item.genreId = dataItem.optInt("genreId");
                    item.genreName = dataItem.optString("genreName");
                    item.orderId = dataItem.optInt("orderId");
                }
            }
            // Items that fail OnlineBookItem.isValid are dropped without notice.
            if (item.isValid()) {
                books.add(item);
            }
        }
        return books;
    }

    /**
     * 从 Fragment 打开扫码页，分屏模式下只提示。
     */
    public static void openCaptureFromFragment(Fragment fragment) {
        // Unlike startCaptureScan, this starts the page with no request code or transition,
        // building the Intent from the application context.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        Intent intent = new Intent(APP.getAppContext(), CaptureActivity.class);
        fragment.startActivity(intent);
    }

    /**
     * 按闪屏 Bundle 中的 action 分发到对应的业务动作。
     */
    public static final void handleActionBundle(Activity activity, Bundle extras) throws JSONException {
        // action must be a decimal string; null or non-numeric values throw NumberFormatException
        // before any branch runs.
        String action = extras.getString("action");
        String data = extras.getString("data");
        boolean needStartBookShelf = extras.getBoolean("needStartBookShelf");
        switch (Integer.valueOf(action)) {
            case ACTION_OPEN_SCHEME_URL:
                // For codes 1 and 2, data must be JSON and a missing url falls back to the online
                // homepage.
                JSONObject schemeObject = new JSONObject(data);
                String schemeUrl = schemeObject.optString("url", URL.URL_ONLINE_HOMEPAGE);
                openPluginPage(activity, schemeUrl);
                break;
            case ACTION_OPEN_BROWSER:
                JSONObject browserObject = new JSONObject(data);
                String browserUrl = browserObject.optString("url", URL.URL_ONLINE_HOMEPAGE);
                // needStartBookShelf is read from the bundle and used only by this call.
                WebLauncher.openOnlinePage(activity, browserUrl, needStartBookShelf, false, 0);
                break;
            case ACTION_START_PLUGIN:
                startPlugin(activity);
                break;
            case ACTION_STUB_101:
                onAction101Stub(activity);
                break;
            case ACTION_OPEN_MAIN:
                openMainShelf(activity);
                break;
            case ACTION_CAPTURE_SCAN:
                startCaptureScan(activity);
                break;
            case ACTION_BOOK_CHANNEL:
                openBookListChannel(activity);
                break;
            case ACTION_STUB_105:
                onAction105Stub(activity);
                break;
            default:
                break;
        }
    }

    /**
     * 空实现。
     */
    public static final void onAction105Stub(Activity activity) {
    }

    /**
     * 解析推送到书架的数据。
     */
    public static final PushStartShelfInfo parseShelfPushInfo(String infos) throws JSONException {
        // Empty input returns null; type defaults to -1 and auto to 0, empty strings in either
        // field give the same defaults, and non-numeric ones throw.
        if (StringUtil.isEmpty(infos)) {
            return null;
        }

        PushStartShelfInfo pushShelfInfo = new PushStartShelfInfo();
        JSONObject shelfJson = new JSONObject(infos);
        String typeStr = shelfJson.optString("type", "-1");
        String autoStr = shelfJson.optString("auto", "0");
        int auto = StringUtil.isEmpty(autoStr) ? 0 : Integer.parseInt(autoStr);
        int type = StringUtil.isEmpty(typeStr) ? -1 : Integer.parseInt(typeStr);
        JSONArray booksArray = shelfJson.optJSONArray("books");
        int length = booksArray == null ? 0 : booksArray.length();
        ArrayList<PushBookInfo> pushBookInfoList = new ArrayList<PushBookInfo>();
        for (int i = 0; i < length; i++) {
            PushBookInfo pushBookInfo = new PushBookInfo();
            JSONObject jsonBook = booksArray.optJSONObject(i);
            pushBookInfo.name = jsonBook.optString("name", "");
            // The id string is parsed for every book, so a non-numeric id throws
            // NumberFormatException.
            pushBookInfo.bookId = Integer.valueOf(jsonBook.optString("id", "0"));
            // Type 3 books keep only name, id and chapterName as update text; other types also
            // read url, fileName, updateinfo and catalog fields.
            if (type == 3) {
                pushBookInfo.updateInfo = jsonBook.optString("chapterName", "");
            } else {
                pushBookInfo.url = jsonBook.optString("url", "");
                pushBookInfo.fileName = jsonBook.optString("fileName", "");
                pushBookInfo.updateInfo = jsonBook.optString("updateinfo", "");
                // For other types the id comes from the url's &bid= first, e.g. "...?x=1&bid=42"
                // gives 42 even if the id field says 7; only when that yields 0 is the id field
                // read again as an int.
                pushBookInfo.bookId = parseBookId(pushBookInfo.url);
                JSONObject jsonDate = jsonBook.optJSONObject("bookCatalog");
                if (jsonDate != null) {
                    JSONObject jsonDateTmp = jsonDate.optJSONObject("data");
                    pushBookInfo.catalogType = jsonDate.optInt("type");
                    if (jsonDateTmp != null) {
                        pushBookInfo.genreName = jsonDateTmp.optString("genreName");
                        pushBookInfo.genreId = jsonDateTmp.optInt("genreId");
                        pushBookInfo.orderId = jsonDateTmp.optInt("orderId");
                    }
                }
                if (pushBookInfo.bookId == 0) {
                    pushBookInfo.bookId = jsonBook.optInt("id", 0);
                }
            }
            pushBookInfoList.add(pushBookInfo);
        }
        pushShelfInfo.mAuto = auto;
        pushShelfInfo.mType = type;
        pushShelfInfo.mPushBookInfos = pushBookInfoList;
        return pushShelfInfo;
    }

    /**
     * 按推送 Bundle 中的 action 分发到对应的业务动作。
     */
    public static final void handlePushActionBundle(Activity activity, Bundle extras) throws JSONException {
        String action = extras.getString("action");
        String data = extras.getString("data");
        boolean needStartBookShelf = extras.getBoolean("needStartBookShelf");
        switch (Integer.valueOf(action)) {
            case 1:
                // Code 1 takes its url from PushHelper.parseJsonUrl, code 2 from data with the
                // homepage as fallback, and code 5 from data with an empty fallback that
                // openUrlOrMarket turns into the market URL.
                String schemeUrl = PushHelper.parseJsonUrl(data);
                openPluginPage(activity, schemeUrl);
                break;
            case 2:
                JSONObject jsonObject = new JSONObject(data);
                String url = jsonObject.optString("url", URL.URL_ONLINE_HOMEPAGE);
                WebLauncher.openOnlinePage(activity, url, needStartBookShelf, false, 0);
                break;
            case 3:
                // Code 3 treats data as push-to-shelf JSON and code 4 as download info.
                handlePushShelfInfo(activity, data);
                break;
            case 4:
                FileDownloadInfor fileDownloadInfor = DownloadInfoParser.fromJson(data);
                startSoftDownload(activity, fileDownloadInfor);
                break;
            case 5:
                JSONObject actionObject = new JSONObject(data);
                String pageUrl = actionObject.optString("url", "");
                openUrlOrMarket(activity, pageUrl);
                break;
            case 8:
                JSONObject jsonObject1 = new JSONObject(data);
                // Code 8 needs a nested data object, otherwise nothing happens; a non-empty url
                // opens, and separately type 6 opens a book chapter.
                JSONObject jsonDataObject = jsonObject1.optJSONObject("data");
                if (jsonDataObject != null) {
                    String webUrl = jsonDataObject.optString("url", "");
                    if (!"".equals(webUrl)) {
                        WebLauncher.openUrl(activity, webUrl, false);
                    }
                    int type = jsonObject1.optInt("type");
                    if (type == 6) {
                        int bookId = jsonDataObject.optInt("book_id");
                        int parentid = jsonDataObject.optInt("chapter_id");
                        // A book found by book_id opens at chapter_id and a click event is sent;
                        // otherwise its online detail page opens from the current plugin Activity.
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        if (bookItem == null) {
                            String cur_url = URL.URL_BOOK_ONLINE_DETAIL + bookId;
                            ActivityNavigator.openUrl(PluginRely.getCurrActivity(), cur_url, null);
                        } else {
                            BookOpener2.openBookAtChapter(bookItem, parentid);
                            ArrayMap<String, String> cli_parms = new ArrayMap<String, String>();
                            cli_parms.put("cli_res_type", "update_push");
                            PluginRely.clickEvent(cli_parms, true, null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按推送到书架数据的类型分发到对应的业务动作。
     */
    public static final void handlePushShelfInfo(Activity activity, String body) throws JSONException {
        // body must be non-empty, since parseShelfPushInfo returns null for empty input and mType
        // is read from the result directly.
        PushStartShelfInfo pushShelfInfo = parseShelfPushInfo(body);
        int type = pushShelfInfo.mType;
        // Types 2, 3, 4, 5, 8 and 9 map to update check, bulletin reset, adding books, plugins,
        // scan and main shelf; 6 and 7 call methods with empty bodies, and other values do
        // nothing.
        switch (type) {
            case 2:
                checkSoftUpdate(activity);
                break;
            case 3:
                resetPushBuState();
                break;
            case 4:
                // Only type 4 uses mAuto and the book list.
                addBooksToShelf(activity, pushShelfInfo.mAuto, pushShelfInfo.mPushBookInfos);
                break;
            case 5:
                startPlugin(activity);
                break;
            case 6:
                unusedStub(activity);
                break;
            case 7:
                onAction101Stub(activity);
                break;
            case 8:
                startCaptureScan(activity);
                break;
            case 9:
                openMainShelf(activity);
                break;
            default:
                break;
        }
    }

    /**
     * 空实现。
     */
    public static final void unusedStub(Activity activity) {
    }

    /**
     * 空实现。
     */
    public static final void unusedStubWithUrl(Activity activity, String url, int index) {
    }

    /**
     * 空实现。
     */
    public static final void onAction101Stub(Activity activity) {
    }

    /**
     * 提示安装 Office 插件。
     */
    public static void promptOfficePluginInstall() {
        // The listener reacts to footer events 11 and 12 only: 11 starts the Office plugin page in
        // the current Activity and records popin 1, while 12 records popin 0.
        String message = APP.getString(R.string.tanks_tip_confirm_download_office);
        APP.showDialog(APP.getString(R.string.install_office_plugin),
            message,
            R.array.alert_btn_d,
            new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object obj) {
                    if (what == 11) {
                        Plugin.startPluginOffice(APP.getCurrActivity());
                        BEvent.event("officePlugin.popin", 1);
                    } else if (what == 12) {
                        BEvent.event("officePlugin.popin", 0);
                    }
                }
            },
            null);
    }

    /**
     * 提示安装 PDF 插件。
     */
    public static void promptPdfPluginInstall() {
        // Only event 11 acts, starting the PDF plugin page; no event is recorded for either
        // choice.
        String message = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        APP.showDialog(APP.getString(R.string.install_pdf_plugin),
            message,
            R.array.alert_btn_d,
            new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object obj) {
                    if (what == 11) {
                        Plugin.startPluginPDF(APP.getCurrActivity());
                    }
                }
            },
            null);
    }
}
