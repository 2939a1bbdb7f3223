/*
 * Turns a placement id into a provider: createAd looks up the cached candidate and hands it to
 * createProvider only when it exists with state code 0, returning null otherwise.
 */
package ad;

import android.app.Activity;
import android.view.ViewGroup;

import adcache.AdCacheManager;

import ad.delivery.AdCandidate;

import app.ad.splash.SplashAdView;

public class AdProviderFactory {

    public static AdProvider createAd(Activity context, String placementId, ViewGroup container) {
        AdCandidate candidate = AdCacheManager.getInstance().getCandidate(placementId);
        if(candidate == null) {
            return null;
        }

        // 仅在状态码为 0 时创建
        if (candidate.getGroup().getState().getCode() == 0) {
            return createProvider(context, placementId, container, candidate);
        } else {
            return null;
        }
    }

    public static AdProvider createProvider(Activity context, String placementId, ViewGroup container, AdCandidate candidate) {
        // Only placement "6" maps to a provider, the splash view; any other id yields null.
        // placementId must be non-null here.
        if (placementId.equals("6")) {
            return new SplashAdView(context, placementId, container, candidate);
        }
        return null;
    }
}
