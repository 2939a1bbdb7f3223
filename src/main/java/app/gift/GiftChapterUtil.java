/*
 * Turns a gift response into a rendered chapter patch and keeps the images that patch points to
 * cached on disk. buildPatchItem picks a raw template by gift type and author-talk flag, fills it
 * from one of three parameter builders, renders it and wraps the UTF-8 bytes in a
 * JNIChapterPatchItem keyed by the gift item id. Image files live in the chapter gift directory
 * under the MD5 of their URL. A builder that finds one missing starts a background download and
 * points the template at a default image for now, so a later render can use the real file.
 */
package app.gift;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import app.core.BackgroundTask;

import app.shelf.ShelfSyncManager;

import app.thread.ThreadUtils;

import app.util.StringUtil;
import app.util.NoteTemplateRenderer;

import app.gift.GiftChapterParams;
import app.chapter.GiftParamsBuilder;

public class GiftChapterUtil {
    public static final int TYPE_LOW_PRICE = 1;    // 低档礼物
    public static final int TYPE_MIDDLE_PRICE = 2; // 中档礼物
    public static final int TYPE_HIGH_PRICE = 3;   // 高档礼物

    /**
     * Opens a GET connection with default settings and returns its body. The caller owns the
     * stream and must close it, and an HTTP error status surfaces as an IOException from
     * getInputStream.
     */
    public static InputStream openHttpStream(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return conn.getInputStream();
    }

    /**
     * 写文件
     * @param fileName 存储到本地文件
     */
    public static File writeStreamToFile(String fileName, InputStream io) {
        File file = null;
        FileOutputStream os = null;
        try {
            // A trailing slash is dropped so the last segment is treated as the file name; for
            // example, "/a/b/" becomes "/a/b".
            if(fileName.endsWith("/")){
                fileName = fileName.substring(0,fileName.length()-1);
            }
            file = new File(fileName);
            // The parent directory is everything before the last slash, so the name must contain
            // one; for "/a/b/c.png" this is "/a/b", which is created when missing.
            String filePath = fileName.substring(0,fileName.lastIndexOf("/"));
            boolean fileExist = FILE.isDirExist(filePath);
            if (!fileExist) {
                FILE.createDir(filePath);
            }
            // An existing file is removed first and FileOutputStream then creates a fresh empty
            // one, so old bytes never survive a shorter write.
            if(file.exists()){
                file.delete();
            }else{
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            // Copies in 4 KB chunks until read reports end of stream; the input stream is left
            // open for the caller to close.
            byte[] buffer = new byte[4096];
            int n = 0;
            while ((n = io.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.flush();
        } catch (Exception e) {
            // On a failure after writing starts, the partly written file is deleted. The file is
            // still returned, so the return value does not signal success.
            if (os != null) {
                file.delete();
            }
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
        } finally {
            FILE.close(os);
        }
        return file;
    }

    /**
     * 用URL的 openConnection() 和 InputStream 的read() 方法保存到本地文件
     * @param imageUrl 请求url
     * @param path 本地路径
     */
    public static void downloadImageAsync(final String imageUrl, final String path) {
        // Skips the download when the target already exists. Otherwise the fetch and write run on
        // a BackgroundTask, so the file appears some time after this returns and failures are only
        // logged.
        if (!FILE.isExist(path)) {
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    InputStream inputStream = null;
                    try {
                        //得到输入流
                        inputStream = openUrlStream(imageUrl);
                        //写入本地文件
                        saveStreamToFile(path,inputStream);
                    } catch (Exception e) {
                        LOG.E("log", "读写数据异常:" + e.getMessage(), e.getCause());
                    } finally {
                        FILE.close(inputStream);
                    }
                }
            }).start();
        }
    }

    public static InputStream openUrlStream(String imageUrl) throws IOException {
        return openHttpStream(imageUrl);
    }

    public static File saveStreamToFile(String path, InputStream inputStream) {
        return writeStreamToFile(path, inputStream);
    }

    /**
     * Returns early for an empty URL or an already cached file, so repeated calls for the same URL
     * start a download only while the file is still absent.
     */
    public static void ensureImageCached(String url) {
        if (TextUtils.isEmpty(url)) return;
        String path = getCachedFilePath(url);
        if (FILE.isExist(path)) return;
        downloadImageAsync(url, path);
    }

    /**
     * Warms the cache for every sender avatar and every background item URL; bookId is not used.
     * Nothing is fetched when the response, its data, its background or the background item list
     * is null, even if senders exist.
     */
    public static void prefetchGiftImages(String bookId, GiftResponse giftResponse) {
        if (giftResponse == null || giftResponse.data == null || giftResponse.data.background == null) return;
        GiftResponse.GiftResponseData data = giftResponse.data;
        GiftResponse.GiftResponseBackground bg = data.background;
        if (bg.items == null) return;

        if (data.senders != null) {
            for (GiftResponse.GiftResponseSender sender : data.senders) {
                if (!StringUtil.isEmpty(sender.avatarUrl)) {
                    ensureImageCached(sender.avatarUrl);
                }
            }
        }

        for (GiftResponse.GiftResponseItem item : giftResponse.data.background.items) {
            if (!StringUtil.isEmpty(item.url)) {
                ensureImageCached(item.url);
            }
        }
    }

    /**
     * Returns null when info is null, no template applies, the template text is empty, no
     * parameters can be built or any step throws. Talk parameters are built only when
     * giftChapterParams is given, and whether they are non-empty, not the hasTalkAuthorParams
     * argument itself, decides whether a talk template is chosen.
     */
    public static JNIChapterPatchItem buildPatchItem(String bookId, GiftInfo info, GiftChapterParams giftChapterParams, GiftResponse.GiftResponseTemplate giftResponseTemplate, boolean hasTalkAuthorParams) {
        if (info == null) return null;
        Map<String, String> talkAuthorParams = null;
        if (giftChapterParams != null) {
            talkAuthorParams = GiftParamsBuilder.buildParams(bookId, giftChapterParams, hasTalkAuthorParams);
        }
        // The template name from giftChapterParams is passed as the bookType that openTemplate
        // tests. Without params it is empty, which selects the non-subscribe variants.
        InputStream is = openTemplateByType(giftChapterParams != null ? giftChapterParams.templateName : "", info, talkAuthorParams != null && talkAuthorParams.size() > 0);
        // 礼物情况  或者 展示不出来 直接不画
        if (is == null) return null;
        try {
            String templateString = Util.readString(is);
            if (TextUtils.isEmpty(templateString)) return null;
            Map<String, String> params = buildParamsByType(info, giftChapterParams);
            if (params == null) {
                return null;
            }
            // putAll runs after the type parameters, so a talk key with the same name replaces the
            // value the builder set.
            if (talkAuthorParams != null) {
                params.putAll(talkAuthorParams);
            }
            // Parameters are encoded with the author id and the response template before the
            // renderer substitutes them into the template text.
            String content = NoteTemplateRenderer.render(templateString, GiftParamsBuilder.encodeParams(params, info.giftItem.authorId, giftResponseTemplate));

            if (info.giftItem == null) return null;

            return new JNIChapterPatchItem(String.valueOf(info.giftItem.id), "", content.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e);
        } finally {
            // The template stream is closed on every path, including the early returns inside the
            // try.
            FILE.close(is);
        }
        return null;
    }

    /**
     * Type 1 maps to the audio template, type 2 to the audio tip template, and any other value to
     * the gift templates. buildParamsByType uses the same numbers, so the two must change
     * together.
     */
    public static InputStream openTemplateByType(String bookType, GiftInfo info, boolean hasTalkAuthorParams) {
        if (info == null || info.giftItem == null) {
            return null;
        } else if (info.giftType == 1) { // 音频
            return openAudioTemplate();
        } else if (info.giftType == 2) { // 提示
            return openAudioTipTemplate();
        } else {
            return openTemplate(bookType, info, hasTalkAuthorParams);
        }
    }

    /**
     * Picks one of six raw resources: the first set when no sender is present, the second when one
     * is. With talk parameters, a bookType of exactly "CAD4" selects the subscribe variant and
     * anything else, empty included, selects the plain talk variant. Without talk parameters,
     * bookType is ignored.
     */
    public static InputStream openTemplate(String bookType, GiftInfo info, boolean hasTalkAuthorParams) {
        // 没有送礼信息
        if (info.giftSender == null) {
            return hasTalkAuthorParams ?
                    (StringUtil.isEmpty(bookType) || !bookType.equals("CAD4") ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_1) :
                            APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1)) :
                    APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty);
        }
        // 是否显示作者评论
        return hasTalkAuthorParams ?
                (StringUtil.isEmpty(bookType) || !bookType.equals("CAD4") ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_2) :
                        APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2)) :
                APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift);
    }

    public static InputStream openAudioTemplate() {
        return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_audio);
    }

    public static InputStream openAudioTipTemplate() {
        return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_audio_tip);
    }

    /**
     * Returns null when info or its gift item is null. Type 1 reads the author entry, type 2 reads
     * the audio entry and invite tip, and any other type reads the gift item and sender.
     */
    public static Map<String, String> buildParamsByType(GiftInfo info, GiftChapterParams giftChapterParams) {
        if((info == null || info.giftItem == null)){
            return null;
        }else if(info.giftType == 1){
            return buildAudioParams(info);
        }else if(info.giftType == 2){
            return buildGiftParams(info);
        }
        return buildAuthorParams(info, giftChapterParams);
    }

    public static Map<String, String> buildAuthorParams(GiftInfo info, GiftChapterParams giftChapterParams) {
        if (info == null || info.giftItem == null) {
            return null;
        }
        // URL
        String iReaderGiftAuthorUrl = "iReaderGiftAuthor" + "://" + info.giftItem.authorId;
        // 作者头像  这个参数还有可能为空
        String iReaderGiftAuthorImage = info.giftItem.url;
        // If the avatar is not cached yet, a download starts and this render uses the default
        // avatar path instead. That default image is itself written in the background when
        // missing, so the first render may name a file that does not exist yet.
        String avatarPath = getCachedFilePath(iReaderGiftAuthorImage);
        if (!FILE.isExist(avatarPath)) {
            downloadImageAsync(iReaderGiftAuthorImage, avatarPath);
            avatarPath = getDefaultAvatarPath();
            if (!FILE.isExist(avatarPath)) {
                saveDefaultAvatarAsync(avatarPath);
            }
        }
        iReaderGiftAuthorImage = avatarPath;
        Map<String, String> params = new ArrayMap<>();
        //作者信息
        params.put("iReaderGiftAuthorURL", iReaderGiftAuthorUrl);
        params.put("AuthorImage", iReaderGiftAuthorImage);
        // 作者名称  低密度屏幕下超过8个字时截取前8个字后加...
        String authorName = info.giftItem.name;
        if (!StringUtil.isEmpty(authorName)) {
            double density = APP.getResources().getDisplayMetrics().density;
            // Example: at density 1.5, a ten-character name keeps its first 8 characters plus
            // "..."; at density 2.0 it is kept whole. An empty name leaves AuthorName unset.
            if (density <= 1.5 && authorName.length() > 8 ) {
                authorName = authorName.substring(0, 8) + "...";
            }
            params.put("AuthorName", authorName);
        }

        // 礼物展示
        if (info.giftSender == null) {
            // Without a sender, the background id stored in GiftInfo is used as the default
            // description.
            params.put("DefaultDesc", info.giftId);
        } else {
            String giftUrl = info.giftSender.avatarUrl;
            String giftPath = getCachedFilePath(giftUrl);
            if (!FILE.isExist(giftPath)) {
                // Same fallback as the avatar, except the default gift image is written
                // synchronously on this thread.
                downloadImageAsync(giftUrl, giftPath);
                giftPath = getDefaultGiftPath();
                if (!FILE.isExist(giftPath)) {
                    saveDefaultGiftImage(giftPath);
                }
            }
            giftUrl = giftPath;
            // An empty sender name falls back to fallbackName.
            params.put("GiftSender", StringUtil.isEmpty(info.giftSender.name) ? info.giftSender.fallbackName : info.giftSender.name);
            String background = getGiftBackgroundPath(info.giftSender.backgroundType);
            // A missing background path is still put into the parameters. preloadGiftImages only
            // requests a sync, so the file is expected to exist on a later render.
            if (!FILE.isExist(background)) {
                preloadGiftImages();
            }
            params.put("GiftSendBackground", background);
            params.put("GiftImage", giftUrl);
            params.put("GiftDesc", info.giftSender.desc);
        }

        // 更多图标
        params.put("jumpAuthorTalkImage", PATH.getCoverDir() + "ic_rec_more.png");
        return params;
    }

    /**
     * Checks the three background files for the current density and, if any is missing, runs a
     * ShelfSyncManager sync on a ThreadUtils worker. Nothing happens when all three exist.
     */
    public static void preloadGiftImages() {
        String courtyardGiftBackgroundPath1 = getGiftBackgroundPath(TYPE_LOW_PRICE);
        String courtyardGiftBackgroundPath2 = getGiftBackgroundPath(TYPE_MIDDLE_PRICE);
        String courtyardGiftBackgroundPath3 = getGiftBackgroundPath(TYPE_HIGH_PRICE);
        if (!(FILE.isExist(courtyardGiftBackgroundPath1)
                && FILE.isExist(courtyardGiftBackgroundPath2)
                && FILE.isExist(courtyardGiftBackgroundPath3))) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    ShelfSyncManager.getInstance().sync();
                }
            });
        }
    }

    /**
     * Writes the bundled error drawable as a PNG at the given path, replacing any existing file.
     * It runs on the calling thread, unlike saveDefaultAvatarAsync.
     */
    public static void saveDefaultGiftImage(String bgIconFileName) {
        Bitmap defaultGift = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File f = new File(bgIconFileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            defaultGift.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * Works like saveDefaultGiftImage but uses the default avatar drawable and runs on a
     * BackgroundTask, so the file may not exist yet when this returns.
     */
    public static void saveDefaultAvatarAsync(String path) {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                Bitmap defaultGift = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(f);
                    defaultGift.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }).start();
    }

    public static String getDefaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    public static String getDefaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    public static String getGiftDir() {
        return PATH.getChapGiftDir();
    }

    /**
     * Cache files are named by the MD5 of the full URL inside the gift directory, so equal URLs
     * share one file. An empty or null URL yields an empty path.
     */
    public static String getCachedFilePath(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = MD5.md5(url);
            return getGiftDir() + fileName;
        }
        return "";
    }

    /**
     * Appends the book id as an extra query parameter, so url is expected to already contain a
     * query part, then passes the result to appendURLParam.
     */
    public static String buildGiftUrl(String url, String bookId) {
        url += "&bookId=" + bookId;
        return com.torbedor.iReader.app.URL.appendURLParam(url);
    }

    /**
     * 邀请送礼物模板的参数
     */
    public static Map<String, String> buildGiftParams(GiftInfo info) {
        // Reads the avatar and tip from audioInfo, so info.audioInfo must be non-null. The avatar
        // follows the same download-and-default fallback as buildAuthorParams.
        Map<String, String> params = new ArrayMap<>();
        //用户头像
        String giftUserAvatar = info.audioInfo.avatarUrl;
        String avatarPath = getCachedFilePath(giftUserAvatar);
        if (!FILE.isExist(avatarPath)) {
            downloadImageAsync(giftUserAvatar, avatarPath);
            avatarPath = getDefaultAvatarPath();
            if (!FILE.isExist(avatarPath)) {
                saveDefaultAvatarAsync(avatarPath);
            }
        }
        giftUserAvatar = avatarPath;
        params.put("gift_user_avatar", giftUserAvatar);
        //透明图标
        String giftAudioTransparentBtn = getGiftDir() + "ic_audio_transparent_icon";
        params.put("gift_audio_transparent_btn", giftAudioTransparentBtn);
        //提示信息
        params.put("gift_to_listen_audio_tip", info.audioInfo.tip);
        //邀请送礼物
        params.put("invite_to_send_gift_tip", String.valueOf(info.inviteTip));
        return params;
    }

    /**
     * Returns null when there is no author entry, which makes buildPatchItem return null as well.
     * The duration is written through String.valueOf, and the invite tip is used as the listen
     * tip.
     */
    public static Map<String, String> buildAudioParams(GiftInfo info) {
        //作者信息为空则直接返回
        if(info.authorInfo == null){
            return null;
        }
        String giftAudioDurationBg;
        Map<String, String> params = new ArrayMap<>();
        //用户头像
        String giftUserAvatar = info.authorInfo.url;
        String avatarPath = getCachedFilePath(giftUserAvatar);
        if (!FILE.isExist(avatarPath)) {
            downloadImageAsync(giftUserAvatar, avatarPath);
            avatarPath = getDefaultAvatarPath();
            if (!FILE.isExist(avatarPath)) {
                saveDefaultAvatarAsync(avatarPath);
            }
        }
        giftUserAvatar = avatarPath;
        params.put("gift_user_avatar", giftUserAvatar);
        //时长图标
        giftAudioDurationBg = getGiftDir() + "ic_audio_icon";
        //透明图标
        String giftAudioTransparentBtn = getGiftDir() + "ic_audio_transparent_icon";
        params.put("gift_audio_duration_icon", giftAudioDurationBg);
        params.put("gift_audio_transparent_btn", giftAudioTransparentBtn);
        //时间
        params.put("gift_audio_duration_text", String.valueOf(info.authorInfo.duration));
        //提示信息
        params.put("gift_to_listen_audio_tip", info.inviteTip);
        return params;
    }

    /**
     * Chooses a file by price tier and screen density: density of at least 2.4 gives 3x, at least
     * 1.4 gives 2x, and anything lower gives 1x. For example, tier 2 at density 2.0 gives
     * gift_bg_middle_price_2x. An unknown tier leaves the name empty, so only the gift directory
     * is returned.
     */
    public static String getGiftBackgroundPath(int type) {
        String bgIconFileName = "";
        double density = APP.getResources().getDisplayMetrics().density;
        switch (type) {
            case TYPE_LOW_PRICE:
                if (density >= 2.4) {
                    bgIconFileName = "gift_bg_low_price_3x";
                } else if (density >= 1.4) {
                    bgIconFileName = "gift_bg_low_price_2x";
                } else {
                    bgIconFileName = "gift_bg_low_price_1x";
                }
                break;
            case TYPE_MIDDLE_PRICE:
                if (density >= 2.4) {
                    bgIconFileName = "gift_bg_middle_price_3x";
                } else if (density >= 1.4) {
                    bgIconFileName = "gift_bg_middle_price_2x";
                } else {
                    bgIconFileName = "gift_bg_middle_price_1x";
                }
                break;
            case TYPE_HIGH_PRICE:
                if (density >= 2.4) {
                    bgIconFileName = "gift_bg_high_price_3x";
                } else if (density >= 1.4) {
                    bgIconFileName = "gift_bg_high_price_2x";
                } else {
                    bgIconFileName = "gift_bg_high_price_1x";
                }
                break;
        }
        return getGiftDir() + bgIconFileName;
    }

    /**
     * Null or empty input gives null without calling the parser; malformed JSON is left to
     * fastjson, which throws.
     */
    public static GiftResponse parseGiftJson(String jsonStr) {
        if (StringUtil.isEmpty(jsonStr)) {
            return null;
        }
        return JSON.parseObject(jsonStr, GiftResponse.class);
    }
}
