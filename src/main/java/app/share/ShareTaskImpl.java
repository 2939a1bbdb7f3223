package app.share;

import android.content.Context;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.app.APP;

/**
 * Share task that needs no preparation and is always ready; doShare sends the message to the
 * WEIXIN_FRIEND, WEIXIN or WEIBO target from the current activity, each time with a fresh
 * ShareStatus callback.
 */
public class ShareTaskImpl extends ShareTask {

    public ShareTaskImpl(Context context, MessageReq msgReq) {
        super(context, msgReq);
    }

    @Override
    public void onShareCancelled() {
        super.onShareCancelled();
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void doShare() {
        switch (messageReq.mEnum) {
            case WEIXIN_FRIEND:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN_FRIEND, messageReq, new ShareStatus());
                break;
            case WEIXIN:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN, messageReq, new ShareStatus());
                break;
            case WEIBO:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIBO, messageReq, new ShareStatus());
                break;
            // Any other target is ignored and nothing is shared.
            default:
                break;
        }
    }
}
