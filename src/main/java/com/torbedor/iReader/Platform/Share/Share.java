/*
 * Runs a share either through a platform picker or straight through the vendor SDK, and reports
 * the outcome to an IShareStatus with 0 for done and 8 for cancelled. The picker path builds a
 * ShareTaskImpl and keeps it in the singleton's mBase. A later direct share picks that task up
 * from mBase and tells it whether the share succeeded or was cancelled. recycle clears mBase.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellelor.cata.akmh.R;

import app.share.ShareTask;
import app.share.ShareTaskImpl;
import vendorshare.VendorShare;

/**
 * The app's sharing: the share in progress (mBase), if any. With NONE the user picks a platform
 * and a ShareTaskImpl runs the share there; a platform's share goes through its vendor SDK.
 */
public class Share {
    public static final Share instance = new Share();
    /** The platforms that the user picks from, in the order of R.array.share_platforms. */
    public static final ShareEnum[] PLATFORMS = {ShareEnum.WEIXIN, ShareEnum.WEIXIN_FRIEND, ShareEnum.WEIBO};
    public Object mBase;
    /** The last share's status; Integer.MIN_VALUE once a page was told. */
    public int sharedStatus = Integer.MIN_VALUE;

    public static Share getInstance() {
        return instance;
    }

    public Object getmBase() {
        return mBase;
    }

    public void setSharedStatus(int status) {
        sharedStatus = status;
    }

    /** Drops the share in progress. */
    public void recycle() {
        mBase = null;
    }

    public void onShare(Activity activity, ShareEnum type, MessageReq req, IShareStatus status, String extra) {
        onShare(activity, type, req, status);
    }

    public void onShare(final Activity activity, ShareEnum type, final MessageReq req, final IShareStatus status) {
        if (type == ShareEnum.NONE) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.share_to)
                    .setItems(R.array.share_platforms, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row, so the rows of R.array.share_platforms must
                            // keep the order of PLATFORMS: row 1 gives WEIXIN_FRIEND.
                            req.mEnum = PLATFORMS[which];
                            ShareTaskImpl task = new ShareTaskImpl(activity, req);
                            task.setStatusListener(status);
                            mBase = task;
                            // prepare runs before isReady is checked; when the task is not ready,
                            // doShare is not called here.
                            task.prepare();
                            if (task.isReady()) {
                                task.doShare();
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Closing the picker without a choice reports 8, the cancelled status.
                            status.onShareStatus(req, 8, "");
                        }
                    })
                    .show();
            return;
        }
        // The chosen platform is written into the request, so getAttractMap reports its name.
        req.mEnum = type;
        // The task is read once, here; anything else stored in mBase, or null, leaves no task to
        // notify, and only the listener hears the result.
        final ShareTask task = mBase instanceof ShareTask ? (ShareTask) mBase : null;
        VendorShare.share(activity, type.name(), req.mTitle, req.mLinkURL, req.mImageURL, new VendorShare.Listener() {
            @Override
            public void onDone() {
                if (task != null) {
                    task.onShareSuccess();
                }
                status.onShareStatus(req, 0, "");
            }

            @Override
            public void onCancel() {
                if (task != null) {
                    task.onShareCancelled();
                }
                status.onShareStatus(req, 8, "");
            }
        });
    }
}
