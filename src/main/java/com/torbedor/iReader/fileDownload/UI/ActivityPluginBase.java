/*
 * Base screen for plugin-style lists: it inflates a shared list layout, reads download URLs from
 * the launching intent, and routes download updates and item actions to subclass hooks.
 * handleMessage turns messages with what 99999 into onFileUpdated calls, which subclasses must
 * implement. handleDownloadInfor picks one of two list dialogs by download status. Each dialog
 * stores its helper in the inherited mListDialogHelper field, and its click listener reads that
 * field back through the static accessors. The listener then calls the onCancelDownload or
 * onUninstallPlugin hook, which does nothing here until a subclass overrides it.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.Map;

import filelist.DownloadListLoader;

public abstract class ActivityPluginBase extends ActivityBase {
    public ListView listView;
    public View themeView;
    /**
     * Filled from the intent's "downloads" string-array extra in setupContentView; stays null when
     * there is no intent or no such extra.
     */
    public String[] downloadUrls;
    public DownloadListLoader downloadTask;
    public float displayDensity;
    /**
     * Calls the overridden finish, so closing through this listener also plays the push-right exit
     * animation.
     */
    public View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs from onCreate, so a subclass that calls setContentView after super.onCreate
        // replaces this layout, and the views found here then come from the earlier layout.
        setupContentView();
    }

    public void setupContentView() {
        setContentView(R.layout.plugin_list_manager);
        themeView = (View) findViewById(R.id.themell_skin_and_font);
        displayDensity = DeviceInfor.displayDensity(getApplicationContext());
        Intent intent = this.getIntent();
        if (intent != null) {
            downloadUrls = intent.getStringArrayExtra("downloads");
        }
        initListView();
    }

    public void initListView() {
        listView = (ListView) findViewById(R.id.plugin_main_list);
    }

    public void setToolbarTitle(String tittle) {
        mToolbar.setTitle(tittle);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so the closing transition uses the push-right
        // animations instead of the default one.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handler = true;
        switch (msg.what) {
            case 99999:
                // 文件下载信息更新
                if (msg.obj != null) {
                    onFileUpdated((FileDownloadInfor) msg.obj);
                }
                break;
            default:
                handler = false;
                break;
        }
        // A message with what 99999 counts as handled even when obj is null; any other message
        // falls through to ActivityBase.
        return handler || super.handleMessage(msg);
    }

    public abstract void onFileUpdated(FileDownloadInfor mdi);

    public void handleDownloadInfor(FileDownloadInfor info) {
        if (info == null)
            return;
        // Any status other than 4 offers only cancellation; status 4 offers the type-dependent
        // delete or uninstall entry.
        if (info.mDownload_INFO.downloadStatus != 4) {
            showCancelDownloadDialog(info);
        } else {
            showDownloadActionDialog(info);
        }
    }

    private void showCancelDownloadDialog(final FileDownloadInfor info) {
        Map<Integer, String> menuMap = new ArrayMap<>();
        menuMap.put(DIALOG_CANCEL_DOWNLOAD, APP.getString(R.string.cancel_download));
        mListDialogHelper = new ListDialogHelper(this, menuMap);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reads the helper back from the field at click time, so it is whichever helper
                // the latest dialog stored.
                getListDialogHelper(ActivityPluginBase.this).updateView(position);
                // The id from the dialog is compared with the menu key, so only the single cancel
                // entry triggers the hook.
                if ((int) id == DIALOG_CANCEL_DOWNLOAD) {
                    onCancelDownload(info);
                }
            }
        };
        ZYDialog dialog = mListDialogHelper.buildDialogSys(this, onItemClickListener);
        dialog.show();
    }

    public void onCancelDownload(FileDownloadInfor info) {

    }

    private static final int DIALOG_UNINSTALL_PLUGIN = 5;
    private static final int DIALOG_CANCEL_DOWNLOAD = 6;

    /**
     * 显示dialog是否删除或者卸载插件
     */
    private void showDownloadActionDialog(final FileDownloadInfor info) {
        Map<Integer, String> menuMap = new ArrayMap<>();
        // Types 17 and 6 put different labels under the same key, so both reach onUninstallPlugin;
        // any other type leaves the menu empty.
        switch (info.mType) {
            case 17:
                menuMap.put(DIALOG_UNINSTALL_PLUGIN, APP.getString(R.string.plugin_uninstall));
                break;
            case 6:
                menuMap.put(DIALOG_UNINSTALL_PLUGIN, APP.getString(R.string.market_delete_file));
                break;
            default:
                break;
        }
        mListDialogHelper = new ListDialogHelper(this, menuMap);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                getListDialogHelperForMenu(ActivityPluginBase.this).updateView(position);
                if ((int) id == DIALOG_UNINSTALL_PLUGIN) {
                    // 卸载或者删除封面
                    onUninstallPlugin(info);
                }
            }
        };

        ZYDialog dialog = mListDialogHelper.buildDialogSys(this, onItemClickListener);
        dialog.show();
    }

    public void onUninstallPlugin(FileDownloadInfor info) {

    }

    public static ListDialogHelper getListDialogHelper(ActivityPluginBase activity) {
        return activity.mListDialogHelper;
    }

    public static ListDialogHelper getListDialogHelperForMenu(ActivityPluginBase activity) {
        return activity.mListDialogHelper;
    }
}
