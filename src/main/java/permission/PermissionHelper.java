package permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Runtime permissions that the app needs. A request goes through a headless fragment on the current
 * activity, which gets the system's answer and hands it to the caller's callback, so the activity
 * itself needs no onRequestPermissionsResult.
 */
public class PermissionHelper {
    public static final String KEY_REQUEST_DAY = "custom_permission_day_time";
    public static final String FRAGMENT_TAG = "permission_request";
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public interface PermissionCallback {
        void onRequested(boolean isGranted);
    }

    public static String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS.clone();
    }

    public static String[] getDeniedPermissions(String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    public static boolean isGranted(String permission) {
        return APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The app asks at most once a day: not again on the day of year on which it last asked.
     */
    public static boolean shouldRequest() {
        return SPHelper.getInstance().getInt(KEY_REQUEST_DAY, 0) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * False when the system advises explaining one of the permissions before asking again.
     */
    public static boolean canRequestDirectly(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system on the current activity; the callback gets true when all were granted.
     * Without an activity to ask on, it answers at once with what is granted now.
     */
    public static void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            callback.onRequested(getDeniedPermissions(permissions).length == 0);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        args.putStringArray("permissions", permissions);
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Explains why the app asks; its one button goes on to the request.
     */
    public static void showPermissionTip(String[] permissions, final Runnable onConfirm) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            onConfirm.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(APP.getString(R.string.permission_tip) + "\n" + TextUtils.join("\n", permissions))
                .setCancelable(false)
                .setPositiveButton(APP.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .show();
    }

    public static void onDenied() {
        APP.showToast(APP.getString(R.string.permission_denied));
    }

    /**
     * Asks once it is attached, and removes itself when the answer comes. One that the system made
     * again with its screen (after a turn) does not ask again, as its arguments say it asked.
     */
    public static class RequestFragment extends Fragment {
        public PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!getArguments().getBoolean("asked")) {
                getArguments().putBoolean("asked", true);
                requestPermissions(getArguments().getStringArray("permissions"), getArguments().getInt("requestCode"));
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onRequested(granted);
            }
        }
    }

    /** The dialog that asks the user to allow a permission in the system settings. */
    public static AlertDialog settingsDialog;

    public static boolean hasPermission(String permission) {
        return isGranted(permission);
    }

    /**
     * Runs onGranted once the permission is held, asking the system first when it is not. When
     * the user refuses, onDenied runs and a dialog with the reason (msg) offers the settings
     * (onSettings) or gives up (onCancel). pos names the place that asks, for the statistics.
     */
    public static void requestPermission(final String pos, String permission, final String msg, final Runnable onGranted,
                                         final Runnable onDenied, final Runnable onSettings, final Runnable onCancel) {
        if (hasPermission(permission)) {
            onGranted.run();
            return;
        }
        requestPermissions(new String[]{permission}, 0, new PermissionCallback() {
            @Override
            public void onRequested(boolean isGranted) {
                if (isGranted) {
                    onGranted.run();
                    return;
                }
                if (onDenied != null) {
                    onDenied.run();
                }
                showSettingsDialog(msg, onSettings, onCancel);
            }
        });
    }

    private static void showSettingsDialog(String msg, final Runnable onSettings, final Runnable onCancel) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        dismissDialog();
        settingsDialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(APP.getString(R.string.permission_to_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSettings != null) {
                            onSettings.run();
                        }
                    }
                })
                .setNegativeButton(APP.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                })
                .show();
    }

    public static boolean isDialogShowing() {
        return settingsDialog != null && settingsDialog.isShowing();
    }

    public static void dismissDialog() {
        if (isDialogShowing()) {
            settingsDialog.dismiss();
        }
        settingsDialog = null;
    }

    /**
     * True when the app may write to storage; otherwise it asks the system and answers false, so
     * the caller tries again once the user allowed it.
     */
    public static boolean checkPermission(Activity activity) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionCallback() {
            @Override
            public void onRequested(boolean isGranted) {
                if (!isGranted) {
                    onDenied();
                }
            }
        });
        return false;
    }

    /** The system's settings page of the app with that package name. */
    public static void openAppSettings(android.content.Context context, String packageName) {
        if (context == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", packageName, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
