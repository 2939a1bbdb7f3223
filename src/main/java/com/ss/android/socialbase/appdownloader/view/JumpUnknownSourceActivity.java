/*
 * Shows a dialog over an invisible activity, asking the user whether to open the unknown-source
 * install setting. onCreate and onNewIntent register the activity with the UnknownSourceInstaller
 * singleton. onResume reads the wrapped install intent, an id and a JSON config from the launching
 * intent, then builds the dialog once and shows it. Each of the three listeners reports the choice
 * with the id and config and then finishes the activity. The cancel paths start the install intent
 * directly, while continue tries the settings jump first.
 */
package com.ss.android.socialbase.appdownloader.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import app.download4.UnknownSourceJumpHelper;
import app.download4.ActivityUtils;
import app.download4.DialogProvider;
import app.download4.DialogBuilder;
import app.download4.DialogHandle;
import app.download4.AppDownloadManager;
import app.download4.ResourceIds;
import app.download4.UnknownSourceInstaller;
import app.download4.DefaultDialogFactory;

import org.json.JSONObject;

public class JumpUnknownSourceActivity extends Activity {
    /**
     * Skips the settings jump: launches the wrapped install intent if one was passed, reports the
     * cancel and closes.
     */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (JumpUnknownSourceActivity.this.targetIntent != null) {
                UnknownSourceJumpHelper.startInstallIntent(JumpUnknownSourceActivity.this, JumpUnknownSourceActivity.this.targetIntent, true);
            }
            UnknownSourceJumpHelper.reportCancelClicked(JumpUnknownSourceActivity.this.id, JumpUnknownSourceActivity.this.config);
            JumpUnknownSourceActivity.this.finish();
        }
    };
    /**
     * Parsed from the "config" extra in onResume; when parsing throws, the field keeps its earlier
     * value, and if that is null onResume finishes without a dialog.
     */
    public JSONObject config;
    private DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A false result means the settings screen was not opened, so the install intent is
            // started instead; success is reported separately.
            if (!UnknownSourceJumpHelper.tryJumpToUnknownSourceSettings(JumpUnknownSourceActivity.this, JumpUnknownSourceActivity.this.targetIntent, JumpUnknownSourceActivity.this.id, JumpUnknownSourceActivity.this.config)) {
                UnknownSourceJumpHelper.startInstallIntent(JumpUnknownSourceActivity.this, JumpUnknownSourceActivity.this.targetIntent, true);
            } else {
                UnknownSourceJumpHelper.reportJumpSuccess(JumpUnknownSourceActivity.this.id, JumpUnknownSourceActivity.this.config);
            }
            // The confirm click is reported whether or not the jump succeeded.
            UnknownSourceJumpHelper.reportConfirmClicked(JumpUnknownSourceActivity.this.id, JumpUnknownSourceActivity.this.config);
            JumpUnknownSourceActivity.this.finish();
        }
    };
    public DialogHandle dialog;
    /**
     * Gives a dialog cancel event the same handling as the cancel button.
     */
    private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (JumpUnknownSourceActivity.this.targetIntent != null) {
                UnknownSourceJumpHelper.startInstallIntent(JumpUnknownSourceActivity.this, JumpUnknownSourceActivity.this.targetIntent, true);
            }
            UnknownSourceJumpHelper.reportCancelClicked(JumpUnknownSourceActivity.this.id, JumpUnknownSourceActivity.this.config);
            JumpUnknownSourceActivity.this.finish();
        }
    };
    public Intent intent;
    /**
     * Read from the "id" extra, -1 when absent, and passed only to the report and jump helpers.
     */
    public int id;
    @Nullable
    public Intent targetIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero alpha hides this activity's own window, so only the dialog's window is seen.
        makeTransparent();
        UnknownSourceInstaller.getInstance().setActivity(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the following onResume read the new extras rather than
        // the original ones.
        setIntent(intent);
        UnknownSourceInstaller.getInstance().setActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Extras are read again on every resume, so an intent delivered through onNewIntent
        // replaces the target and id.
        this.intent = getIntent();
        if (this.intent != null) {
            this.targetIntent = (Intent) this.intent.getParcelableExtra("intent");
            this.id = this.intent.getIntExtra("id", -1);
            try {
                this.config = new JSONObject(this.intent.getStringExtra("config"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.config == null) {
            ActivityUtils.safeFinish(this);
            return;
        }
        showDialog();
        // showDialog builds only when no dialog exists, so a later resume reuses the dialog and
        // shows it only if hidden; a null dialog means building failed, and the activity finishes.
        if (this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
        } else if (this.dialog == null) {
            finish();
        }
    }

    private void showDialog() {
        if (this.dialog == null && this.intent != null) {
            try {
                // A builder supplied by the download manager's callback takes priority; the
                // default builder is used when there is no callback or it returns null.
                DialogProvider nc = AppDownloadManager.getInstance().getNotificationCallback();
                DialogBuilder builder = null;
                if (nc != null) {
                    builder = nc.createBuilder(this);
                }
                if (builder == null) {
                    builder = new DefaultDialogFactory.DefaultDialogBuilder(this);
                }
                int tip = ResourceIds.getStringId(this, "tt_appdownloader_tip");
                int label_ok = ResourceIds.getStringId(this, "tt_appdownloader_label_ok");
                int label_cancel = ResourceIds.getStringId(this, "tt_appdownloader_label_cancel");
                // A non-empty jump_unknown_source_tips in the config overrides the packaged tips
                // string.
                String msg = this.config.optString("jump_unknown_source_tips");
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(ResourceIds.getStringId(this, "tt_appdownloader_jump_unknown_source_tips"));
                }
                // The OK label sits in the negative slot with the continue listener, and the
                // cancel label in the positive slot with the cancel listener.
                builder.setTitle(tip).setMessage(msg).setNegativeButton(label_ok, this.continueClickListener).setPositiveButton(label_cancel, this.cancelClickListener).setOnCancelListener(this.dialogCancelListener).setCancelable(false);
                this.dialog = builder.create();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The alpha change takes effect only once the modified parameters are passed back through
     * setAttributes.
     */
    private void makeTransparent() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.0f;
        window.setAttributes(params);
    }
}
