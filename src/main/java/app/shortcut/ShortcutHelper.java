/*
 * Places home-screen shortcuts that reopen a book through WelcomeActivity. addShortcut chooses
 * between a local-file shortcut (bookId 0, file URI) and an in-app book shortcut (custom URI
 * carrying id and type, cover fetched through VolleyLoader). Both build an ACTION_VIEW intent and
 * hand it to pinOrInstallShortcut. That method pins through ShortcutManager on API 26+ when the
 * launcher supports it and otherwise sends the legacy INSTALL_SHORTCUT broadcast. Every path ends
 * with a toast tip. needsNewTaskFlag reads a system property via getSystemProperty, which runs
 * getprop in a child process.
 */
package app.shortcut;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.vellelor.cata.akmh.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.widget.ShortCutReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import app.book.BookHolder;

public class ShortcutHelper {

    /**
     * Property read through getprop in needsNewTaskFlag.
     */
    public static final String VIVO_OS_VERSION_KEY = "ro.vivo.os.version"; //vivo系统版本
    /**
     * Broadcast action for launchers that accept legacy shortcut installs; used only when pinning
     * is unavailable.
     */
    public static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";//创建快捷方式 Action

    //书籍信息跳转链接
    public static final String BOOK_URI_FORMAT = "ireader://com.vellelor.cata.akmh/readbook?from=shortcut_book&bookid=%1$s&type=%2$s";

    /**
     * 创建应用内书籍快捷方式
     *
     * @param bookId     书ID
     * @param bookType   书籍类型
     * @param bookTitle  快捷方式标题，一般都用书名
     * @param bookIcon   快捷方式图标
     */
    public static void createBookShortcut(int bookId, int bookType, String bookTitle, Bitmap bookIcon){
        // %1$s and %2$s take the id and type, e.g. bookId 42 and bookType 1 give a URI ending in
        // readbook?from=shortcut_book&bookid=42&type=1.
        String bookJumpUrl = String.format(BOOK_URI_FORMAT, bookId, bookType);

        Intent bookShortcutIntent = new Intent(Intent.ACTION_VIEW);
        bookShortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Data and MIME type are set together; a later setData alone would clear the type.
        bookShortcutIntent.setDataAndType(Uri.parse(bookJumpUrl), "text/*");
        // The explicit class makes WelcomeActivity receive the URI instead of resolving it through
        // intent filters.
        bookShortcutIntent.setClass(APP.getAppContext(), WelcomeActivity.class);

        // Flags are added on every device except the brand and OS version excluded in
        // needsNewTaskFlag.
        boolean needNewTask = needsNewTaskFlag();
        if(needNewTask){
            bookShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The book id as a string becomes the shortcut ID, so pinning the same book again reuses
        // that ID.
        pinOrInstallShortcut(String.valueOf(bookId), bookTitle, bookShortcutIntent, bookIcon);
    }

    /**
     * 添加桌面快捷方式
     * @param bookHolder 书籍信息
     */
    public static void addShortcut(BookHolder bookHolder) {
        if(bookHolder == null) return;

        int bookId = bookHolder.bookId;
        int bookType = bookHolder.bookType;
        String bookTitle = bookHolder.bookName;
        String filePath = bookHolder.getBookPath();
        String coverUrl = bookHolder.coverPath;
        // A bookId of 0 marks a locally imported file; it gets a file URI and a null bitmap, so
        // the default icon is used.
        if (bookId == 0) { // 本地文件直接创建
            ShortcutHelper.createLocalFileShortcut(bookTitle, filePath,null);
        } else {//    加载封面图片
            // If this returns null, pinOrInstallShortcut falls back to the default icon resource.
            Bitmap cover = VolleyLoader.getInstance().get(APP.getAppContext(), coverUrl);
            ShortcutHelper.createBookShortcut(bookId, bookType, bookTitle, cover);
        }
    }

    /**
     * 用Intent创建应用内快捷方式
     * @param id 快捷方式ID
     * @param shortcutTitle 快捷方式标题
     * @param shortcutIntent 快捷方式Intent
     * @param shortcutIcon 快捷方式图标
     */
    public static void pinOrInstallShortcut(String id, String shortcutTitle, Intent shortcutIntent, Bitmap shortcutIcon){
        //SDK版本8.0以上，使用ShortcutManager创建快捷方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService may return null here; that case and launchers without pin support
            // both take the legacy broadcast.
            ShortcutManager shortcutManager = APP.getAppContext().getSystemService(ShortcutManager.class);
            //判空，如果无法获取ShortcutManager，直接用旧方式创建
            if(shortcutManager != null) {
                //判断当前启动器是否支持添加快捷方式
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    ShortcutInfo.Builder shortcutInfoBuilder;
                    //快捷方式配置信息
                    shortcutInfoBuilder = new ShortcutInfo.Builder(APP.getAppContext(), id)
                            .setShortLabel(shortcutTitle)
                            .setLongLabel(shortcutTitle)
                            .setIntent(shortcutIntent);

                    //如果有传入快捷方式图标，使用传入的，没有就用应用自带的默认图标
                    if(shortcutIcon != null) {
                        shortcutInfoBuilder.setIcon(Icon.createWithBitmap(shortcutIcon));
                    } else {
                        shortcutInfoBuilder.setIcon(Icon.createWithResource(APP.getAppContext(), R.drawable.shortcut_icon_default));
                    }

                    ShortcutInfo shortcutInfo = shortcutInfoBuilder.build();
                    //添加成功回调
                    Intent intent = new Intent(APP.getAppContext(), ShortCutReceiver.class);
                    // The PendingIntent targets ShortCutReceiver as the pin callback; request code
                    // 0 with FLAG_UPDATE_CURRENT makes every request reuse and update one
                    // PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // requestPinShortcut only asks the launcher; the toast that follows appears
                    // before the user has confirmed.
                    shortcutManager.requestPinShortcut(shortcutInfo, pendingIntent.getIntentSender());
                    //提示用户
                    showShortcutTip();
                } else {
                    // The legacy path always uses the default icon; shortcutIcon is not passed on.
                    installShortcutLegacy(shortcutIntent, shortcutTitle);
                }
            } else {
                installShortcutLegacy(shortcutIntent, shortcutTitle);
            }
        } else {
            installShortcutLegacy(shortcutIntent, shortcutTitle);
        }
    }

    /**
     * 创建本地文件快捷方式
     *
     * @param localFileTitle 标题
     * @param localFilePath 文件路径
     * @param bitmap 快捷方式图标
     */
    public static void createLocalFileShortcut(String localFileTitle, String localFilePath, Bitmap bitmap) {
        // localFilePath must be non-null, since File rejects a null path.
        Uri uri = Uri.fromFile(new File(localFilePath));
        Intent localShortcutIntent = new Intent(Intent.ACTION_VIEW, uri);

        localShortcutIntent.setClass(APP.getAppContext(), WelcomeActivity.class);
        // The title serves as both ID and label, so two local files with the same title map to one
        // shortcut ID.
        pinOrInstallShortcut(localFileTitle, localFileTitle, localShortcutIntent, bitmap);
    }

    /**
     * 获取系统属性
     *
     * @param property 属性
     * @return 属性值，读取失败时为null
     */
    public static String getSystemProperty(String property){
        BufferedReader bufferedReader = null;
        try {
            // Runs getprop in a child process and returns only its first output line; readLine
            // gives null if nothing was printed.
            Process p = Runtime.getRuntime().exec("getprop " + property);
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()),1024);
            String retStr = bufferedReader.readLine();
            bufferedReader.close();
            return retStr;
        } catch (IOException e) {
            // On IOException the reader is closed here and again in finally, and null is returned.
            if(bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    LOG.e(e2);
                }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    LOG.e(e2);
                }
            }
        }
        return null;
    }

    /**
     * 用旧方式普通的创建快捷方式
     * @param shortcutIntent 快捷方式Intent
     * @param shortcutTitle 快捷方式标题
     */
    public static void installShortcutLegacy(Intent shortcutIntent, String shortcutTitle) {
        Intent addShortcutIntent = new Intent(INSTALL_SHORTCUT_ACTION);
        // 快捷方式名称
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);

        //使用应用自带的默认图标，解码失败时改用图标资源
        Bitmap shortcutIcon = BitmapFactory.decodeResource(APP.getResources(), R.drawable.shortcut_icon_default);
        if (shortcutIcon != null) {
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutIcon);
        } else {
            // A resource reference lets the launcher load the icon itself when no bitmap is
            // available.
            Intent.ShortcutIconResource shortcutIconResource =
                    Intent.ShortcutIconResource.fromContext(APP.getAppContext(), R.drawable.shortcut_icon_default);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
        }
        addShortcutIntent.putExtra("duplicate", false);// 不允许重复创建
        //快捷方式的动作
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // Sent as an ordinary broadcast with no result, so the tip shows whether or not any
        // launcher handles it.
        APP.getAppContext().sendBroadcast(addShortcutIntent);
        showShortcutTip();
    }

    /**
     * 当前系统是否需要给书籍快捷方式Intent添加FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP参数：
     * vivo 系统 3.1 版本不添加。
     *
     * @return 是否需要参数
     */
    public static boolean needsNewTaskFlag(){
        String vivoVersion =  ShortcutHelper.getSystemProperty(VIVO_OS_VERSION_KEY);
        // Returns false only when Build.BRAND matches case-insensitively and the version is
        // exactly "3.1"; a null property (getprop failure) or e.g. "3.2" returns true.
        return !("Vivo".equalsIgnoreCase(Build.BRAND) && "3.1".equalsIgnoreCase(vivoVersion));
    }

    /**
     * 显示创建快捷方式的提示
     */
    public static void showShortcutTip(){
        APP.showToast(R.string.create_shortcut_tip, 300L);
    }
}
