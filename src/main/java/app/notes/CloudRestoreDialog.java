/*
 * Shows a non-cancelable dialog on the current activity asking whether to restore from the cloud,
 * optionally with a row that toggles merging with the current books. showRestoreWindow inflates
 * the layout, wires the toggle row and the two buttons, gives the buttons pressed backgrounds, and
 * creates the dialog on the UI thread. Each button dismisses the dialog and reports one RESULT
 * code to the RestoreCallback. The dialog and toggle views are kept in fields, so the click
 * handlers read their state when the click happens.
 */
package app.notes;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class CloudRestoreDialog {

    /**
     * Codes passed to RestoreCallback.onChoice: cancel, restore with merging, or restore with
     * overwriting.
     */
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_UNION = 2;
    public static final int RESULT_OVERWRITE = 3;
    /**
     * Assigned only once the UI-thread runnable runs, which is why the click handlers check it for
     * null before dismissing.
     */
    public ZYDialog dialog;

    public View unionView;
    public ImageView keepCurrentCheck;

    public interface RestoreCallback {
        void onChoice(int event);
    }

    /**
     * Returns without showing anything when there is no current activity. isUnion decides whether
     * the merge row is visible and starts selected; callback may be null.
     */
    public void showRestoreWindow(boolean isUnion, String msg, final RestoreCallback callback, DialogInterface.OnDismissListener onDismissListener) {
        final Activity currActivity = APP.getCurrActivity();
        if (currActivity == null) return;
        final View root = View.inflate(currActivity, R.layout.cloud_restore_window, null);
        TextView tv = (TextView) root.findViewById(R.id.cloud_msg);
        tv.setText(msg);
        unionView = (View) root.findViewById(R.id.cloud_union);
        keepCurrentCheck = (ImageView) root.findViewById(R.id.cloud_keep_cur_books);
        if (isUnion) {
            keepCurrentCheck.setSelected(true);
            keepCurrentCheck.setImageResource(R.drawable.button_check_selected);
            unionView.setVisibility(View.VISIBLE);
            unionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the selected state and swaps the check image to match; the
                    // restore button reads only the selected flag.
                    if (keepCurrentCheck.isSelected()) {
                        keepCurrentCheck.setSelected(false);
                        keepCurrentCheck.setImageResource(R.drawable.button_check_default);
                    } else {
                        keepCurrentCheck.setSelected(true);
                        keepCurrentCheck.setImageResource(R.drawable.button_check_selected);
                    }
                }
            });
        } else {
            unionView.setVisibility(View.GONE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cloud_restore:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (callback != null) {
                            // Merge is chosen only when the row exists, is visible and its check
                            // is selected. When isUnion was false the row is gone, so restore
                            // reports RESULT_OVERWRITE.
                            boolean isUnion = (unionView != null // 可合并
                                    && keepCurrentCheck != null // 有CheckBox
                                    && unionView.getVisibility() == View.VISIBLE // 可合并
                                    && keepCurrentCheck.isSelected()) ? true
                                    : false;// 选中合并

                            callback.onChoice(isUnion ? RESULT_UNION : RESULT_OVERWRITE);
                        }
                        break;
                    // Cancel also dismisses first and then reports RESULT_CANCEL, so the callback
                    // runs after the dismiss request.
                    case R.id.cloud_cancel:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (callback != null) {
                            callback.onChoice(RESULT_CANCEL);
                        }
                        break;
                }
            }
        };

        TextView cancel = (TextView) root.findViewById(R.id.cloud_cancel);
        TextView restore = (TextView) root.findViewById(R.id.cloud_restore);
        cancel.setOnClickListener(listener);
        restore.setOnClickListener(listener);


        // The corner radius is 8 dp in pixels, the normal background is fully transparent, and the
        // pressed color is a translucent dark gray.
        int round = Util.dipToPixel2(8);
        int roundWidth = 0;
        int cordinary = 0;
        int normalColor = 0;
        int pressColor = 0x1a222222;
        float f = 0.0f;
        // 两个按钮共用同一个常态背景
        Drawable normal = new ColorDrawable(normalColor);
        // Cancel and restore get pressed backgrounds that differ only in which pair of radii in
        // the array is set to round.
        Drawable pressLeft = Util.getShapeRoundBg(cordinary, roundWidth, new float[]{f, f, f, f, f, f, round, round}, pressColor);

        Drawable pressRight = Util.getShapeRoundBg(cordinary, roundWidth, new float[]{f, f, f, f, round, round, f, f}, pressColor);
        cancel.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, pressLeft));
        restore.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, pressRight));

        // The dialog is built on the UI thread, cannot be cancelled, and forwards dismissal to
        // onDismissListener, which may be null.
        currActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currActivity == null) return;
                dialog = ZYDialog.newDialog(currActivity)
                        .setTheme(R.style.search_Dialog)
                        .setWindowFormat(PixelFormat.TRANSLUCENT)
                        .setGravity(Gravity.CENTER)
                        .setTransparent(true)
                        .setRootView(root)
                        .setCancelable(false)
                        .create();
                dialog.setOnDismissListener(onDismissListener);
                dialog.show();
            }
        });
    }
}
