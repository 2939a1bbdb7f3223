/*
 * Shows short centered messages through one shared Toast whose custom TextView is styled once, on
 * first use, with a rounded dark background and white 16sp text. Later calls only replace the text
 * and call show again. Any exception during setup or display is swallowed.
 */
package ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import util.CacheFileHelper;

/**
 * 消息提示工具类
 */
public class ToastUtil {

    /**
     * Created lazily by whichever of showSpanned or showMessage runs first; that call's padding
     * then applies to both, since neither rebuilds the view.
     */
    public static Toast currentToast;

    /**
     * Resolves the string resource and displays it through showMessage.
     */
    public static void showToast(int msgID, Context context) {
        String msg = context.getResources().getString(msgID);
        showMessage(msg, context);
    }

    public static void showSpanned(Spanned msg, Context context) {
        try {
            if (currentToast == null) {
                // Switching to the application context keeps the cached toast from referring to
                // the caller's activity.
                context = context.getApplicationContext();
                int radius = CacheFileHelper
                        .dipToPixelByResources(context.getResources(), 6);
                int color = Color.parseColor("#dd000000");
                //设置GradientDrawable所代表的图形和填充色
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(color);
                bgDrawable.setCornerRadius(radius);

                TextView ttv = new TextView(context);
                int padding = CacheFileHelper
                        .dipToPixelByResources(context.getResources(), 11);
                ttv.setPadding(padding, padding, padding, padding);
                ttv.setTextColor(Color.WHITE);
                ttv.setTextSize(16);
                ttv.setBackgroundDrawable(bgDrawable);
                currentToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                // Centered horizontally and vertically, shifted 50dp down by the y offset.
                currentToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, CacheFileHelper
                        .dipToPixelByResources(context.getResources(), 50));
                currentToast.setView(ttv);

            }
            // The view installed by either setup path is a TextView, so the cast holds.
            TextView tv = (TextView) currentToast.getView();
            tv.setText(msg);
            currentToast.show();
        } catch (Exception e) {
        }
    }

    public static void showMessage(String msg, Context context) {
        try {
            // Same lazy setup as showSpanned. The application context of the first call stays
            // with the shared toast.
            if (currentToast == null) {
                context = context.getApplicationContext();
                currentToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                currentToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, CacheFileHelper
                        .dipToPixelByResources(context.getResources(), 50));
                int radius = CacheFileHelper.dipToPixelByResources(context.getResources(),
                        6);
                int color = Color.parseColor("#dd000000");
                //设置GradientDrawable所代表的图形和填充色
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(color);
                bgDrawable.setCornerRadius(radius);

                TextView ttv = new TextView(context);
                int padding = CacheFileHelper.dipToPixelByResources(context.getResources(),
                        13);
                int paddingV = CacheFileHelper.dipToPixelByResources(context.getResources(),
                        11);
                // With 13dp and 11dp this gives 13dp on the left, right and bottom and 11dp on
                // top, slightly more than showSpanned's 11dp all round.
                ttv.setPadding(padding, paddingV, padding, padding);
                ttv.setTextColor(Color.WHITE);
                ttv.setTextSize(16);
                ttv.setBackgroundDrawable(bgDrawable);
                currentToast.setView(ttv);
            }
            TextView tv = (TextView) currentToast.getView();
            tv.setText(msg);
            // Exceptions here and during setup are caught and dropped, so the message is simply
            // not shown.
            currentToast.show();
        } catch (Exception e) {
        }
    }

}
