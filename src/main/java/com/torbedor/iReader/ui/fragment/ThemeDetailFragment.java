/*
 * Reads the theme's title, file path and preview URLs from the arguments, and loads each preview
 * through VolleyLoader into an equal-width ImageView. The single button applies the theme when it
 * has no file path or its file exists; otherwise it downloads the matching entry from
 * ActivitySkin's themeList through FileDownloadManager. showState recomputes the button's text and
 * enabled state from the reader skin saved in ConfigMgr. It runs at creation, after a successful
 * apply, and when updateDownloadInfo sees this theme's download stop running. While the download
 * runs, updateDownloadInfo shows its percentage.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import themeapply.ThemeApplyListener;

/**
 * A theme's page over the theme list: its name and previews, and one button that downloads it,
 * applies it, or says it is in use. The default theme has no file (no "filePath").
 */
public class ThemeDetailFragment extends BaseFragment {
    /**
     * Also the skin name: it is compared with mReaderSkin and saved there after a successful
     * apply.
     */
    private String title;
    /**
     * Null for the default theme, which is then applied with mode 0 and never downloaded.
     */
    private String filePath;
    private TextView progressText;
    private Button button;

    public static ThemeDetailFragment newInstance(Bundle bundle) {
        ThemeDetailFragment fragment = new ThemeDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_detail, container, false);
        title = getArguments().getString("title");
        filePath = getArguments().getString("filePath");
        ((TextView) root.findViewById(R.id.theme_detail_title)).setText(title);
        LinearLayout previews = (LinearLayout) root.findViewById(R.id.theme_detail_previews);
        ArrayList<String> urls = getArguments().getStringArrayList("url");
        // The null check in the loop condition means a bundle without "url" simply shows no
        // previews.
        for (int i = 0; urls != null && i < urls.size(); i++) {
            final ImageView image = new ImageView(inflater.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Width 0 with weight 1 gives every preview an equal share of the row; for example,
            // three URLs take a third each.
            previews.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            String url = urls.get(i);
            // The cache file name comes from the URL's hash in hex, so the same URL always maps to
            // the same file; a hash of 255 gives "theme_preview_ff".
            VolleyLoader.getInstance().get(url, PATH.getCacheDir() + "theme_preview_" + Integer.toHexString(url.hashCode()), new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Each listener captures its own final ImageView, so responses land in the
                    // right slot whatever their order; on error the slot stays empty.
                    image.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, Bitmap.Config.ARGB_8888);
        }
        progressText = (TextView) root.findViewById(R.id.theme_detail_progress);
        button = (Button) root.findViewById(R.id.theme_detail_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same test showState uses to label the button "apply", so the click
                // always matches the label.
                if (filePath == null || FILE.isExist(filePath)) {
                    apply();
                } else {
                    download();
                }
            }
        });
        showState();
        return root;
    }

    private void showState() {
        // A null title is never in use, because it is compared by name with the saved reader skin.
        boolean inUse = title != null && title.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        button.setEnabled(!inUse);
        // In use takes priority over apply and download; the in-use button is also disabled.
        button.setText(inUse ? R.string.theme_in_use : filePath == null || FILE.isExist(filePath) ? R.string.theme_apply : R.string.theme_download);
    }

    /** The theme as the list has it, with its address and download state. */
    private FileDownloadInfor findTheme() {
        // Outside ActivitySkin there is no list, so this returns null and download does nothing.
        // filePath is non-null here, because download is only reached when it is.
        if (getActivity() instanceof ActivitySkin) {
            for (FileDownloadInfor theme : ((ActivitySkin) getActivity()).themeList) {
                if (theme.mDownload_INFO != null && filePath.equals(theme.mDownload_INFO.filePathName)) {
                    return theme;
                }
            }
        }
        return null;
    }

    private void download() {
        FileDownloadInfor theme = findTheme();
        // With no matching entry the button stays enabled and nothing starts.
        if (theme != null) {
            // Stays disabled until updateDownloadInfo sees a non-running status and calls
            // showState.
            button.setEnabled(false);
            FileDownloadManager.getInstance().download(theme);
        }
    }

    private void apply() {
        // Mode 0 with a null path selects the default theme; mode 1 applies the file at filePath.
        ThemeManager.getInstance().setThemeMode(filePath == null ? 0 : 1, filePath, new ThemeApplyListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The config changes only after success. showState then reads the new skin and
                // shows the button as in use, and only after that is MSG_FINISH sent.
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(title);
                showState();
                APP.sendEmptyMessage(FileDownloadManager.MSG_FINISH);
            }

            @Override
            public void onFail() {
                // On failure the saved skin and the button are left as they were.
                APP.showToast(R.string.theme_apply_fail);
            }
        });
    }

    /** A download's progress; only this theme's file changes the page. */
    public void updateDownloadInfo(FileDownloadInfor info) {
        // Skips updates that arrive before the view exists or that belong to another file; with a
        // null filePath nothing ever matches.
        if (button == null || info.mDownload_INFO == null || !info.mDownload_INFO.filePathName.equals(filePath)) {
            return;
        }
        int total = info.mDownload_INFO.fileTotalSize;
        if (info.mDownload_INFO.downloadStatus == FileDownloadManager.STATUS_RUNNING && total > 0) {
            // Multiplying as a long keeps big files from overflowing. For 30,000,000 of 60,000,000
            // bytes, 100L * 30,000,000 is 3,000,000,000, which exceeds the int range, and the
            // result is 50.
            progressText.setText(getString(R.string.theme_download_progress, (int) (100L * info.mDownload_INFO.fileCurrSize / total)));
        } else if (info.mDownload_INFO.downloadStatus != FileDownloadManager.STATUS_RUNNING) {
            progressText.setText("");
            showState();
        }
    }
}
