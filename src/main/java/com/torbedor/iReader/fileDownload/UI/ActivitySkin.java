/*
 * Shows a grid of skins, starting with locally downloaded themes and, when the remote fetch
 * reports status 5, switching to the fetched list. onCreate builds the first list from downloaded
 * themes filtered by a minimum apply version, and loadThemes fetches the remote list through
 * DownloadListLoader. Both paths pass through buildThemeListWithDefault, which puts a built-in
 * default theme first and resets the reader to it when the configured skin is not in the list.
 * Tapping a theme opens ThemeDetailFragment, which then receives download updates through
 * onFileUpdated. Entering multi-window mode closes it and blocks opening it.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import filelist.DownloadListLoader;
import filelist.ThemeGridAdapter;

import themeapply.ThemeApplyListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 主题管理
 */
public class ActivitySkin extends ActivityPluginBase {
    //加载主题列表回调
    public DownloadListLoader.LoadListener loadCallback = new DownloadListLoader.LoadListener() {
        @Override
        public void onLoadFinish(int status, ArrayList<FileDownloadInfor> list) {
            // Only statuses 0 and 5 are acted on: 0 shows a network error and closes the progress
            // dialog, and 5 shows the fetched themes behind the default entry. showThemes(false)
            // posts the adapter update with runOnUiThread.
            switch (status) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    APP.hideProgressDialog();
                    break;
                case 5:
                    APP.showToast(R.string.theme_list_over);
                    //使用默认逻辑拼接默认皮肤
                    ArrayList<FileDownloadInfor> dataList = buildThemeListWithDefault(list);
                    showThemes(false, dataList);
                    APP.hideProgressDialog();
                    break;
            }
        }
    };

    public static final String SKIN_POS_KEY = "skin_pos";
    public RecyclerView recyclerView;
    public ThemeGridAdapter themeAdapter;
    public ArrayList<FileDownloadInfor> themeList = new ArrayList<FileDownloadInfor>();
    public ThemeDetailFragment detailFragment;//主题详情页

    //默认主题名称
    public final String defaultTitle = APP.getString(R.string.theme_default_title);

    //默认皮肤预览图1
    public final String defaultPreviewImage1 = URL.URL_BASE_PHP + "/theme/default_preview_1.jpg";
    //默认皮肤预览图2
    public final String defaultPreviewImage2 = URL.URL_BASE_PHP + "/theme/default_preview_2.jpg";
    ///默认皮肤预览图3
    public final String defaultPreviewImage3 = URL.URL_BASE_PHP + "/theme/default_preview_3.jpg";

    /**
     * Parsed by BigDecimal in loadDownloadedThemes, where the exponent form reads as 16000003; a
     * downloaded theme is kept only if its mApplyVer is at least this value.
     */
    public final String minApplyVersion = "1.6000003E7";

    public ThemeGridAdapter.OnItemClickListener itemClickListener = new ThemeGridAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position, FileDownloadInfor theme) {
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return;
            }
            Bundle bundle = new Bundle();
            // May be null when the theme has no preview data and is not at position 0; the null
            // list is still put into the bundle.
            ArrayList<String> previewImages = parsePreviewImages(theme.mPreviewImg, position);
            bundle.putString("title", theme.mShowName);
            bundle.putStringArrayList("url", previewImages);
            // 传递下载信息
            DOWNLOAD_INFO downloadInfo = theme.mDownload_INFO;
            if (downloadInfo != null) {
                // Only set when the theme has download info; otherwise the bundle has no filePath
                // key.
                bundle.putString("filePath", downloadInfo.filePathName);
            }
            detailFragment = ThemeDetailFragment.newInstance(bundle);
            getCoverFragmentManager().startFragment(detailFragment);

            //主题皮肤点击统计
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "theme_setting");
            map.put("page_name", "主题设置");
            map.put("cli_res_type", "theme");
            map.put("cli_res_name", theme.mShowName);
            BEvent.clickEvent(map, true, null);
        }
    };

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        if (isInMultiWindowMode && detailFragment != null) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            // Closes an open detail page when multi-window starts, matching the click listener
            // that refuses to open one in that mode. Clearing the field also stops onFileUpdated
            // from forwarding to it.
            getCoverFragmentManager().finishFragmentWithAnimation(detailFragment);
            detailFragment = null;
        }
    }

    @Override
    public void onFileUpdated(FileDownloadInfor infor) {
        // Copied to a local so the null check and the call use the same fragment even if the field
        // is cleared in between.
        ThemeDetailFragment fragment = detailFragment;
        if (fragment != null) {
            fragment.updateDownloadInfo(infor);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.theme_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the plugin_list_manager layout that the base onCreate set, so this screen's
        // views come from layout_theme_list.
        setContentView(R.layout.layout_theme_list);
        initView();
        //已下载皮肤
        ArrayList<FileDownloadInfor> downloadList = loadDownloadedThemes();
        //使用默认逻辑拼接默认皮肤
        ArrayList<FileDownloadInfor> allList = buildThemeListWithDefault(downloadList);
        //默认先显示已下载
        showThemes(true, allList);
        // Runs after the local list is shown, so downloaded themes stay visible while the remote
        // list loads under the progress dialog.
        loadThemes();
    }

    /**
     * 显示皮肤列表
     *
     * @param runOnCurrentThread 是否在当前线程显示
     * @param dataList           数据列表
     */
    private void showThemes(boolean runOnCurrentThread, final ArrayList<FileDownloadInfor> dataList) {
        if (runOnCurrentThread) {
            updateThemeAdapter(dataList);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateThemeAdapter(dataList);
                }
            });
        }
    }

    /**
     * 使用默认逻辑拼接默认皮肤
     *
     * @param downloadList 已下载的皮肤
     * @return 含默认皮肤的列表
     */
    private ArrayList<FileDownloadInfor> buildThemeListWithDefault(ArrayList<FileDownloadInfor> downloadList) {
        // themeList is shared and rebuilt on every call: it is cleared, the default theme is
        // inserted at index 0, and then the given themes are appended. For two downloaded themes
        // the result has three entries, with the default first.
        themeList.clear();
        themeList.add(0, new FileDownloadInfor(2, null, 2304, null, null, defaultTitle, "", "1.0", null, null, 0.0,
                defaultTitle, false, null, APP.getString(R.string.theme_default_category), null));
        if (downloadList != null && downloadList.size() > 0) {
            themeList.addAll(downloadList);
        }
        ArrayList<FileDownloadInfor> listTemp = new ArrayList<FileDownloadInfor>();
        boolean hasSelectTheme = false;
        for (int i = 0, size = themeList.size(); i < size; i++) {
            FileDownloadInfor theme = themeList.get(i);
            // Themes with an empty category are put under the "other" category string, which
            // changes the shared objects in place.
            if (TextUtils.isEmpty(theme.mCategory)) {
                theme.mCategory = APP.getString(R.string.theme_other_category);
            }
            listTemp.add(theme);
            // Stops comparing once a match is found, but the loop still copies and fixes
            // categories for every entry. The default entry's show name is defaultTitle, so a
            // configured skin equal to it counts as found.
            if (!hasSelectTheme && !TextUtils.isEmpty(theme.mShowName)) {
                if (theme.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    hasSelectTheme = true;
                }
            }
        }
        // When the configured skin matches no listed theme, the theme mode is reset on the UI
        // thread, and on success applyCallback records defaultTitle as the reader skin.
        if (!hasSelectTheme) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThemeManager.getInstance().setThemeMode(0, null, applyCallback);
                }
            });
        }
        return listTemp;
    }

    public ThemeApplyListener applyCallback = new ThemeApplyListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(defaultTitle);
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * 更新皮肤数据
     *
     * @param dataList 主题列表
     */
    private void updateThemeAdapter(ArrayList<FileDownloadInfor> dataList) {
        themeAdapter.setData(dataList);
        themeAdapter.notifyDataSetChanged();
    }

    /**
     * 获取预览图数据
     */
    private ArrayList<String> parsePreviewImages(String previewImg, int position) {
        // An empty value at position 0, the default theme's slot, yields the three built-in
        // preview URLs; an empty value at any other position returns null.
        if (TextUtils.isEmpty(previewImg)) {
            //previewImg格式为["","","","","","",]
            if (position == 0) {
                ArrayList<String> imgList = new ArrayList<String>();
                imgList.add(defaultPreviewImage1);
                imgList.add(defaultPreviewImage2);
                imgList.add(defaultPreviewImage3);
                return imgList;
            } else {
                return null;
            }
        } else {
            ArrayList<String> imgList = new ArrayList<String>();
            try {
                // If the string is not a valid JSON array, the exception is logged and the empty
                // list is returned.
                JSONArray jsonArray = new JSONArray(previewImg);
                int jsonArrayLength = jsonArray.length();
                for (int i = 0; i < jsonArrayLength; i++) {
                    String imgUrl = jsonArray.optString(i);
                    imgList.add(imgUrl);
                }
            } catch (JSONException e) {
                LOG.e("previewImg json exception");
            }
            return imgList;
        }
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        themeAdapter = new ThemeGridAdapter(ActivitySkin.this);
        // Tablets get three columns and other devices get two.
        int spanCount = DeviceInfor.isTabletDevice() ? 3 : 2;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        themeAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(themeAdapter);
        themeAdapter.onAttachedToRecyclerView(recyclerView);
    }

    private void loadThemes() {
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
                // Cancelling the progress dialog stops the running loader; the null check covers a
                // cancel before downloadTask is assigned.
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
            }
        }, null);
        downloadTask = new DownloadListLoader(loadCallback);
        // The result arrives in loadCallback.
        downloadTask.load(URL.URL_THEME, 2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Codes 910036 and 910035 are handled here; anything else, including the base class's
            // 99999 update, goes to ActivityPluginBase.handleMessage.
            case 910036:
                APP.showToast(R.string.download_net_error_tips);
                handled = true;
                break;
            case 910035: {
                // Redraws the grid from the adapter's current data without rebuilding the theme
                // list.
                themeAdapter.notifyDataSetChanged();
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.handleMessage(msg);
    }

    /**
     * @return 本地下载皮肤List
     */
    private ArrayList<FileDownloadInfor> loadDownloadedThemes() {
        // Returns null when there are no downloaded themes, otherwise a filtered list that may be
        // empty; buildThemeListWithDefault accepts both.
        ArrayList<FileDownloadInfor> allThemeList = FileDownloadManager.getInstance().getFilePropertys(2);
        ArrayList<FileDownloadInfor> list = null;
        if (allThemeList != null && allThemeList.size() != 0) {
            list = new ArrayList<FileDownloadInfor>();
            BigDecimal minVersion = new BigDecimal(minApplyVersion);//取的最小value
            for (int i = 0, size = allThemeList.size(); i < size; i++) {
                // Entries that are null or have no mApplyVer are dropped. For example, an
                // mApplyVer of "16000004" compares above the minimum and is kept, while "15000000"
                // is below it and is skipped.
                if (allThemeList.get(i) != null && allThemeList.get(i).mApplyVer != null) {
                    BigDecimal diff = new BigDecimal(allThemeList.get(i).mApplyVer);
                    if (diff.compareTo(minVersion) >= 0) {
                        list.add(allThemeList.get(i));
                    }
                }
            }
        }
        return list;
    }

}
