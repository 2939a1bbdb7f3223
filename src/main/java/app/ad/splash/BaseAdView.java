/*
 * Base for splash ads built on AdProvider. It holds the host activity, the container view and the
 * position id. tryShow drives display: it asks a subclass to prepare the creative with showAd,
 * then to reveal it with showAdView once isReadyToShow allows. A handler made in the constructor
 * reports the close to the listener when the delayed message from scheduleHide arrives.
 */
package app.ad.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import java.util.Map;

import ad.delivery.AdCandidate;

import ad.AdListener;
import ad.AdProvider;

public abstract class BaseAdView extends AdProvider {

	/**
	 * Used when the slot's splash show time is 0, so that a setting of 0 never schedules an
	 * immediate close.
	 */
	public static final int DEFAULT_DURATION = 9999999;
	public static final int MSG_AUTO_CLOSE          = 100;
	
    public ViewGroup container;
    public Activity activity;
    public Handler handler;
    public String posId;

    public BaseAdView(Activity activity, String posId, ViewGroup container,
            AdCandidate config) {
        super(config);
        this.posId = posId;
        this.activity = activity;
        this.container = container;
        // The no-argument Handler binds to the looper of the calling thread, so the view must be
        // constructed on a thread that has one, such as the main thread.
        initHandler();
    }

    public static AdListener getTimeoutListener(BaseAdView baseAdView) {
        return baseAdView.listener;
    }

    public static AdListener getTimeoutCallback(BaseAdView baseAdView) {
        return baseAdView.listener;
    }

    public abstract boolean showAd();

    public abstract void showAdView();

    public abstract void onAdDismissed();
    
    public boolean isReadyToShow() {
    	return true;
    }
    
	public int getDisplayDuration() {
        int duration = slot.getConfig().getSplashConfig().getShowTime();
        // A show time of 3000 is returned unchanged, while 0 becomes DEFAULT_DURATION.
        return duration == 0 ? DEFAULT_DURATION : duration;
    }
    
    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_AUTO_CLOSE:
                    if (listener != null) {
                        // The close is reported as onAdClosed(0). Nothing here hides the container
                        // itself.
                        listener.onAdClosed(0);
                    }

                    break;

                default:
                    // Any other message goes to handleAdMessage, an empty hook that subclasses can
                    // override.
                    handleAdMessage(msg);
                    break;
                }
            }
        };
    }

    public void handleAdMessage(Message msg){
    	
    }
    
	public void scheduleHide(int delay) {
		// The delay is in milliseconds, and each call queues its own MSG_AUTO_CLOSE message.
		handler.sendEmptyMessageDelayed(MSG_AUTO_CLOSE, delay);
	}
	
    @Override
    public void reportEvent(int eventType, Map<String, String> properties) {
        // Adds three keys to the caller's map, so that map must be non-null and mutable.
        properties.put("adid", getPlacementId());
        properties.put("posid", getCreativeId());
        properties.put("type", String.valueOf(0));
    }

	@Override
	public Context getContext() {
		return activity;
	}

	public boolean tryShow(){
        // showAd must run first. It sets up the container and returns false when the creative
        // cannot be shown, which skips showAdView.
        if (slot != null && showAd()) {
    		if( isReadyToShow() ){
    			showAdView();
    		}
    		// Returns true once showAd succeeds, even when isReadyToShow held back showAdView.
    		return true;
        }
        
    	return false;
	}

}
