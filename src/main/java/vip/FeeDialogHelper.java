package vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.vellelor.cata.akmh.R;

import bean.CartoonInfo;

/** The VIP renewal prompt: shown when the reading info says the VIP runs out soon; renew goes to {@code onRenew}. */
public class FeeDialogHelper {
    public static void showVipRenew(Activity activity, CartoonInfo.VipInfo info, final View.OnClickListener onRenew) {
        if (info == null || !info.expireSoon || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.vip_renew_prompt)
                .setNegativeButton(R.string.op_no, null)
                .setPositiveButton(R.string.vip_renew, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRenew.onClick(null);
                    }
                })
                .show();
    }
}
