/*
 * Base for one platform share: it holds the message, context and status listener, and subclasses
 * supply prepare, isReady and doShare. Result methods update the shared Share status, notify the
 * listener and recycle the Share instance, and success also posts the result to the account
 * server. reset clears all three fields and is called by reportToServer and onShareFinished, so a
 * task can't be reused afterward without setting them again.
 */
package app.share;

import android.app.Activity;
import android.content.Context;

import com.torbedor.iReader.Platform.Share.IShareStatus;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import params.ShareParams;

import network.HttpPoster;
import network.HttpListener;

import app.thirdauthor.ThirdAuthManager;

public abstract class ShareTask {
    public MessageReq messageReq;
    public Context context;
    public IShareStatus statusListener;

    public ShareTask(Context c, MessageReq msgReq) {
        this.context = c;
        this.messageReq = msgReq;
    }

    public void reset() {
        this.messageReq = null;
        this.context = null;
        this.statusListener = null;
    }

    /**
     * Skips the report when there is no message or the target is WEIXIN_FRIEND; the open ID is the
     * app ID registered for the target platform and stays empty for other targets.
     */
    public void reportToServer() {
        if (messageReq == null) {
            LOG.I("share", "onCallBackServer fail");
            return;
        }

        if (messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
            return;
        }
        String userName = Account.getInstance().getUserName();

        String openId = "";
        if (messageReq.mEnum == ShareEnum.QQ || messageReq.mEnum == ShareEnum.QQ_ZONE)
            openId = ThirdAuthManager.getAppId(this.context, "qq");
        else if (messageReq.mEnum == ShareEnum.WEIBO)
            openId = ThirdAuthManager.getAppId(this.context, "weibo");
        else if (messageReq.mEnum == ShareEnum.WEIXIN || messageReq.mEnum == ShareEnum.WEIXIN_FRIEND)
            openId = ThirdAuthManager.getAppId(this.context, "weixin");

        String url = URL.URL_ACCOUNT_SHARE_RESULT;
        Map<String, String> attractmap = messageReq.getAttractMap(userName, openId);
        ShareParams.addCommonParams(attractmap);
        // Clears the fields before posting, so after this call the task no longer holds the
        // message or listener; the request uses the map already built, and a response event of 0
        // runs reset again.
        reset();

        new HttpPoster(new HttpListener() {
            @Override
            public void onHttpEvent(int event, Object obj) {
                if (event == 0) {
                    reset();
                }
            }
        }).post(URL.appendURLParam(url), attractmap);
    }

    /**
     * Sends the same request as reportToServer but without the WEIXIN_FRIEND skip or any reset,
     * and ignores the response; messageReq must be set.
     */
    public void reportShare()
    {
        String userName = Account.getInstance().getUserName();
        String openid = "";
        if (messageReq.mEnum == ShareEnum.QQ || messageReq.mEnum == ShareEnum.QQ_ZONE)
        {
            openid = ThirdAuthManager.getAppId(this.context, "qq");
        }
        else if (messageReq.mEnum == ShareEnum.WEIBO)
        {
            openid = ThirdAuthManager.getAppId(this.context, "weibo");
        }
        else if (messageReq.mEnum == ShareEnum.WEIXIN || messageReq.mEnum == ShareEnum.WEIXIN_FRIEND)
        {
            openid = ThirdAuthManager.getAppId(this.context, "weixin");
        }

        String url = URL.URL_ACCOUNT_SHARE_RESULT;

        Map<String, String> attractmap = messageReq.getAttractMap(userName, openid);
        ShareParams.addCommonParams(attractmap);

        new HttpPoster(new HttpListener()
        {
            @Override
            public void onHttpEvent(int event, Object obj)
            {
            }
        }).post(URL.appendURLParam(url), attractmap);
    }

    public abstract void prepare();

    public abstract boolean isReady();

    public abstract void doShare();

    /**
     * Order matters: the status is set and the listener told before recycle and reset clear the
     * Share state and this task's fields.
     */
    public void onShareFinished(int sharedStatus, String info) {
        Share.getInstance().setSharedStatus(sharedStatus);
        if (statusListener != null) {
            statusListener.onShareStatus(messageReq, sharedStatus, info);
        }
        Share.getInstance().recycle();
        reset();
    }

    /**
     * The context must be an Activity, because the listener is called on its UI thread with status
     * 8 and an empty message.
     */
    public void onShareCancelled() {
        ((Activity) this.context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Copied to a local so the null check and the call use the same reference even if
                // reset runs in between.
                IShareStatus listener = statusListener;
                if (listener != null)
                    listener.onShareStatus(messageReq, 8, "");

            }

        });
    }

    /**
     * Reports status 0, then calls reportToServer, which clears this task's fields for every
     * target but WEIXIN_FRIEND, and only then recycles the Share instance.
     */
    public void onShareSuccess() {
        Share.getInstance().setSharedStatus(0);
        if (statusListener != null) {
            statusListener.onShareStatus(messageReq, 0, "");
        }
        reportToServer();
        Share.getInstance().recycle();
    }

    public void setStatusListener(IShareStatus statusListener) {
        this.statusListener = statusListener;
    }
}
