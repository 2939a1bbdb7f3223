/*
 * Splash ad that draws a cached creative into the container. showAd loads the file for the slot's
 * splash action either as a static background bitmap (type 0) or as an animation view (type 2),
 * and puts the same click handler on the container. showAdView then schedules the auto close,
 * fades the container in, and reports the impression. A tap notifies the listener only when the
 * placement action has a real target, but it always reports the click.
 */
package app.ad.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.torbedor.widget.anim.AnimImageView;

import java.io.File;

import adcache.AdCacheManager;

import ad.delivery.ActionUrl;
import ad.delivery.AdAction;
import ad.delivery.AdCandidate;

import adutil.BitmapLoader;
import util.CacheFileHelper;
import adutil.ViewBackgroundHelper;

import ad.AdListener;

import anim.AnimDrawable;
import anim.AnimEndListener;

public class SplashAdView extends BaseAdView
{
	public SplashAdView(Activity activity, String placementId,
			ViewGroup container, AdCandidate adConfig)
	{
		super(activity, placementId, container, adConfig);
	}

	@Override
	public boolean showAd()
	{
        ActionUrl data = slot.getConfig().getSplashAction();
        // With no splash action, or with a creative file that is not in the cache yet, showAd
        // returns false and tryShow shows nothing.
        if (data != null) {
        	int type = data.getType();
            File file = CacheFileHelper.getCacheFile(data.getUrl(), type);
            if (file != null && file.exists()) {
                // static image
                if (type == 0) {
                    Bitmap bitmap = BitmapLoader.load(file,
                            Bitmap.Config.ARGB_8888, 0, 0);
                    // On API 14 and later the helper is tried first. If it reports failure, or on
                    // older versions, setBackgroundDrawable is used with a fresh BitmapDrawable.
                    if (Build.VERSION.SDK_INT >= 14) {
                        Drawable drawable = new BitmapDrawable(bitmap);
                        if (!ViewBackgroundHelper.trySetBackground(container, drawable)) {
                        	container.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    } else {
                    	container.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                    container.setOnClickListener(adClickListener);
                    return true;
                // animation
                } else if (type == 2) {
                    try {
                        // Any exception while decoding the file or adding the animation view makes
                        // showAd return false.
                        AnimDrawable animDrawable = new AnimDrawable(file);
                        ImageView iv = new AnimImageView(activity);
                        int step = animDrawable.getDuration();
                        int splashDuration = getDisplayDuration();
                        // playOnce
                        int loopCount = splashDuration / (step <= 0 ? 9999999: step);
                        // loopCount is how many full animation cycles fit in the splash time. A
                        // step of 0 or less is replaced so the division cannot fail. Example: 3000
                        // ms over a 1000 ms step gives 3, so the animation loops. A 4000 ms step
                        // gives 0, so it plays once. With a show time of 0, DEFAULT_DURATION over
                        // a 1000 ms step gives 9999, so it loops.
                        animDrawable.setPlayOnce(loopCount <= 1);
                        // The end listener does nothing, so the close still comes from the
                        // MSG_AUTO_CLOSE message that showAdView schedules.
                        animDrawable.setAnimEndListener(new AnimEndListener() {

                            @Override
                            public void onAnimEnd() {
                            }
                        });
                        iv.setBackgroundDrawable(animDrawable);
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.FILL_PARENT);
                        // The animation view fills the container and is added on top of whatever
                        // the container already holds.
                        container.addView(iv, params);
                        container.setOnClickListener(adClickListener);
                    } catch (Exception e) {
                        return false;
                    }
                    return true;
                }
            }
        }

        // Any type other than 0 or 2 falls through to here and counts as not shown.
        return false;
    }

	@Override
	public void showAdView() {
		// The close timer starts when the view is revealed, not when showAd loaded the creative.
		scheduleHide(getDisplayDuration());

		container.setVisibility(View.VISIBLE);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setFillAfter(true);
		// A 500 ms fade from transparent to opaque. Fill-after keeps the container opaque once the
		// fade ends.
		alphaAnimation.setDuration(500);
		container.setAnimation(alphaAnimation);
		alphaAnimation.start();

		if (listener != null){
			listener.onAdShown();
		}

		// The impression and the current cache event are recorded only after the listener has
		// received onAdShown.
		reportImpression();
        recordEvent(AdCacheManager.getInstance().getCurrentEvent(), posId);
	}

	@Override
	public void onAdDismissed() {
	}

    /**
     * Both creative types share this handler through container.setOnClickListener.
     */
    public View.OnClickListener adClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AdAction action = getAdConfig(SplashAdView.this).getPlacement()
                    .getAction();
            if (action != null
                    && getListener(SplashAdView.this) != null) {
                // onAdClicked fires only when the placement action has a non-zero type and
                // non-empty data. A tap on any other action still reaches the click report below.
                if (action.getActionType() != 0
                        && !TextUtils.isEmpty(action.getData())) {
                	getAdCallback(SplashAdView.this).onAdClicked();
                }   
            }
            // Runs on every tap, including taps that did not notify the listener.
            triggerHide(SplashAdView.this);
        }
        
    };

    /**
     * These static accessors let the anonymous click listener read the slot and listener fields.
     * getListener and getAdCallback return the same field.
     */
    public static AdCandidate getAdConfig(SplashAdView splashAdView)
    {
    	return splashAdView.slot;
    }
    
    public static AdListener getListener(SplashAdView splashAdView)
    {
    	return splashAdView.listener;
    }

    public static AdListener getAdCallback(SplashAdView splashAdView)
    {
    	return splashAdView.listener;
    }
    
    public static void triggerHide(SplashAdView splashAdView)
    {
    	splashAdView.reportClick();
    }
}
