/*
 * Launches an external viewer activity for a local file through an explicit VIEW intent. The
 * setters only store options in fields; openFile copies them into a Bundle of extras keyed by
 * WpsOpenConstants, builds the file URI and starts the activity named there. Options are never
 * reset, so each value carries into every later openFile call on the same instance. openFile
 * returns false when the file is missing, the URI cannot be built or no activity handles the
 * intent.
 */
package wps.open;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class IntentWpsBridge implements WpsBridge {

    public final Context context;

    public String filePath;

    public int openMode;

    public boolean sendSaveBroad;

    public boolean sendCloseBroad;

    public String thirdPackage;

    public float viewProgress;

    public boolean clearBuffer;

    public boolean clearTrace;

    public boolean clearFile;

    public float viewScale;

    public int viewScrollX;

    public int viewScrollY;

    public boolean autoJump;

    public String savePath;

    /**
     * Defaults: normal open mode, scale 1 (100 percent), zero progress and scroll, every boolean
     * flag false, and empty strings.
     */
    public IntentWpsBridge(Context context) {
        sendSaveBroad = false;
        sendCloseBroad = false;
        thirdPackage = "";
        clearBuffer = false;
        clearTrace = false;
        clearFile = false;
        viewProgress = 0;
        autoJump = false;
        savePath = "";
        viewScale = 1f;
        viewScrollX = 0;
        viewScrollY = 0;
        filePath = "";
        this.context = context;
    }

    @Override
    public boolean openFile(String filePath) {
        // The path is stored before the existence check, so it is updated even when the call
        // fails.
        this.filePath = filePath;
        File file = new File(this.filePath);
        if (!file.exists()) {
            return false;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The mode is sent as a name such as "ReadMode", not as its int value.
        bundle.putString(WpsOpenConstants.OPEN_MODE, openModeToString(openMode));
        bundle.putBoolean(WpsOpenConstants.SEND_SAVE_BROAD, sendSaveBroad);
        bundle.putBoolean(WpsOpenConstants.SEND_CLOSE_BROAD, sendCloseBroad);
        bundle.putString(WpsOpenConstants.THIRD_PACKAGE, thirdPackage);
        bundle.putBoolean(WpsOpenConstants.CLEAR_BUFFER, clearBuffer);
        bundle.putBoolean(WpsOpenConstants.CLEAR_TRACE, clearTrace);
        bundle.putBoolean(WpsOpenConstants.CLEAR_FILE, clearFile);
        bundle.putBoolean(WpsOpenConstants.AUTO_JUMP, autoJump);
        bundle.putFloat(WpsOpenConstants.VIEW_PROGRESS, viewProgress);
        bundle.putFloat(WpsOpenConstants.VIEW_SCALE, viewScale);
        bundle.putInt(WpsOpenConstants.VIEW_SCROLL_X, viewScrollX);
        bundle.putInt(WpsOpenConstants.VIEW_SCROLL_Y, viewScrollY);
        // The save-path extra is added only when the path is non-empty, so an empty path sends no
        // key at all.
        if (!TextUtils.isEmpty(savePath)) {
            bundle.putString(WpsOpenConstants.SAVE_PATH, savePath);
        }

        intent.setAction("android.intent.action.VIEW");
        intent.setClassName(WpsOpenConstants.getWpsPackage(), WpsOpenConstants.WPS_START_ACTIVITY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标 URI临时添加读权限

            try {
                Uri contentUri = FileProvider.getUriForFile(this.context, "com.vellelor.cata.akmh.provider", file);

                intent.setData(contentUri);

            } catch (IllegalArgumentException e) {
                LOG.e(e);
                return false;
            }
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
        }

        intent.putExtras(bundle);
        try {
            // With a current activity, the viewer is started for a result under a fixed request
            // code, so that activity receives the result.
            if (APP.getCurrActivity() != null) {
                APP.getCurrActivity().startActivityForResult(intent, 8464);
            } else {
                // Needed when launching from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            LOG.e(e);
            return false;
        }
        return true;
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        this.clearBuffer = clearBuffer;
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        this.autoJump = autoJump;
    }

    @Override
    public void setViewScale(int viewScale) {
        // Takes a percentage and stores a factor: 150 becomes 1.5, and the cast before dividing
        // makes 75 give 0.75 rather than 0.
        this.viewScale = (float) viewScale / 100.f;
    }

    @Override
    public void setViewScrollX(int viewScrollX) {
        this.viewScrollX = viewScrollX;
    }

    @Override
    public void setViewScrollY(int viewScrollY) {
        this.viewScrollY = viewScrollY;
    }

    @Override
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public void setClearFile(boolean clearFile) {
        this.clearFile = clearFile;
    }

    @Override
    public void setClearTrace(boolean clearTrace) {
        this.clearTrace = clearTrace;
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        this.thirdPackage = thirdPackage;
    }

    @Override
    public void setSendSaveBroad(boolean sendSaveBroad) {
        this.sendSaveBroad = sendSaveBroad;
    }

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        this.sendCloseBroad = sendCloseBroad;
    }

    @Override
    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    @Override
    public void setViewProgress(float viewProgress) {
        this.viewProgress = viewProgress;
    }

    /**
     * Maps the mode constants to the names sent in the extra, so 2 gives "ReadMode"; MODE_NORMAL
     * and any unlisted value keep "Normal".
     */
    private String openModeToString(int openMode) {
        String openModeName = "Normal";
        switch (openMode) {
            case MODE_READ_ONLY:
                openModeName = "ReadOnly";
                break;
            case MODE_READ_MODE:
                openModeName = "ReadMode";
                break;
            case MODE_SAVE_ONLY:
                openModeName = "SaveOnly";
                break;
            case MODE_NORMAL:
        }
        return openModeName;
    }
}
