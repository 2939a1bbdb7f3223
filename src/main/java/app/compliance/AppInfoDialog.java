/*
 * Shows a dialog with an app's name, version, developer and icon for one ad id, and routes the
 * user's choice. The detail and privacy links open their activities, give-up closes the dialog,
 * and download hands off to ComplianceManager and then closes it. onCreate must set downloadId
 * from appInfo before initViews runs, because every event the listeners log is keyed by it. The
 * dismiss override also notifies DialogUtils.
 */
package app.compliance;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.adhost.R;
import com.ss.android.downloadlib.addownload.compliance.AppDetailInfoActivity;
import com.ss.android.downloadlib.addownload.compliance.AppPrivacyPolicyActivity;
import com.ss.android.downloadlib.addownload.compliance.c;
import com.ss.android.downloadlib.addownload.compliance.d;
import com.ss.android.downloadlib.guide.install.ClipImageView;

import app.download.handler.PermissionUtil;

import app.download.ui.AppContext;
import app.download.ui.AppModel;
import app.download4.DialogUtils;

/**
 * 应用下载确认弹窗
 */
public class AppInfoDialog extends Dialog {

    /**
     * Looked up once in the constructor from c.a() by ad id and may be null, which onCreate
     * handles by closing the dialog before any view is built.
     */
    public final AppModel appInfo;
    public Activity activity;
    public final long adId;
    /**
     * Set from appInfo.id in onCreate, not from adId, and stays 0 until then; every click, error
     * and show event from this dialog is logged with it.
     */
    public long downloadId;
    public TextView appNameText;
    public TextView appVersionText;
    public TextView appDeveloperText;
    public TextView appDetailText;
    public TextView appPrivacyText;
    public TextView giveUpText;
    public ClipImageView appIconView;
    public LinearLayout downloadLayout;

    public AppInfoDialog(@NonNull Activity context, long adId) {
        super(context);
        this.activity = context;
        this.adId = adId;
        appInfo = c.a().get(adId);
    }

    /** 初始化弹窗视图 */
    private void initViews() {
        appNameText = findViewById(R.id.tv_app_name);
        appVersionText = findViewById(R.id.tv_app_version);
        appDeveloperText = findViewById(R.id.tv_app_developer);
        appDetailText = findViewById(R.id.tv_app_detail);
        appPrivacyText = findViewById(R.id.tv_app_privacy);
        giveUpText = findViewById(R.id.tv_give_up);
        appIconView = findViewById(R.id.iv_app_icon);
        downloadLayout = findViewById(R.id.ll_download);
        // 设置应用名称
        appNameText.setText(PermissionUtil.orDefault(appInfo.appName,"--"));
        // 设置版本信息
        appVersionText.setText("版本号：" + PermissionUtil.orDefault(appInfo.versionName,"--"));
        appDeveloperText.setText("开发者：" + PermissionUtil.orDefault(appInfo.developerName,"应用信息正在完善中"));
        // The 8dp corner radius is converted to pixels for the current screen density.
        appIconView.setRoundRadius(PermissionUtil.dpToPx(AppContext.getContext(),8.0F));
        appIconView.setBackgroundColor(Color.parseColor("#EBEBEB"));
        //设置图标内容
        d.a().a(
                adId,
                new d.OooO0OO_2() {
                    @Override
                    public void a(Bitmap appIcon) {
                        // A null bitmap leaves the grey placeholder background in place and logs
                        // error code 8 against downloadId.
                        if (appIcon != null){
                            appIconView.setImageBitmap(appIcon);
                        }else {
                            ComplianceLogger.sendErrorEvent(8,downloadId);
                        }
                    }
                }
        );

        appDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links call handleDetailClick first and then open their activity with adId,
                // while the logged event uses downloadId.
                ComplianceManager.getInstance().handleDetailClick(activity);
                AppDetailInfoActivity.OooO0O0(activity,adId);
                ComplianceLogger.sendClickEvent("lp_app_dialog_click_detail",downloadId);
            }
        });

        appPrivacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplianceManager.getInstance().handleDetailClick(activity);
                AppPrivacyPolicyActivity.OooO0O0(activity,adId);
                ComplianceLogger.sendClickEvent("lp_app_dialog_click_privacy",downloadId);
            }
        });

        giveUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The dialog closes before the give-up click is logged, and the overridden dismiss
               // also notifies DialogUtils.
               dismiss();
                ComplianceLogger.sendClickEvent("lp_app_dialog_click_giveup",downloadId);
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged before the hand-off, and the dialog closes whatever
                // handleDownloadClick does.
                ComplianceLogger.sendClickEvent("lp_app_dialog_click_download",downloadId);
                ComplianceManager.getInstance().handleDownloadClick(downloadId);
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on every dismiss path, including the automatic close when appInfo is null, and
        // back-press or outside-touch cancels, since Dialog.cancel ends in dismiss.
        DialogUtils.onDialogDismiss(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without app info, initViews would dereference null fields, so the dialog closes as soon
        // as it shows (a dismiss before then does nothing), before any layout is set.
        if (appInfo == null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(this::dismiss);
            return;
        }

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ttdownloader_dialog_appinfo);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ttdownloader_bg_transparent);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Must run before initViews and the show event, because both read downloadId.
        downloadId = appInfo.id;
        initViews();
        ComplianceLogger.sendEventForAd("lp_app_dialog_show",downloadId);

        // Cancels from the back key or an outside touch are logged under their own tag, separate
        // from the give-up button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ComplianceLogger.sendClickEvent("lp_app_dialog_cancel",downloadId);
            }
        });
    }
}
