/*
 * Holds the static dependencies and switches that TncManager reads. It keeps a required
 * device-info provider, whose getter fails fast when the provider is unset, an enabled flag, extra
 * dependencies and a lazily created cache directory. It also keeps the URL transformer, which
 * TncManager registers as itself when its singleton is created. prefetch moves startup work off
 * the caller's thread: it loads the saved refresh time and then starts a network-dependent
 * refresh.
 */
package app.tnc;

import ads.config.DeviceInfoProvider;
import ads.config.StringTransformer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.net.Downloader;
import app.net.DownloaderProvider;
import app.net.ErrorLogger;
import app.net.ExtraDepend;

import java.io.File;

public class TncDependencies {

	public static DeviceInfoProvider netDepend = null;

	/**
	 * Throws IllegalArgumentException until netDepend is assigned, so it must be set before
	 * TncManager builds a URL or reads its host list.
	 */
	public static DeviceInfoProvider getNetDepend() {
		if (netDepend == null) {
			throw new IllegalArgumentException("sITTNetDepend is null");
		}
		return netDepend;
	}
	public static boolean enabled = true;

	public static ExtraDepend extraDepend;

	public static String cacheDirPath;

	/**
	 * Creates the "VAdNetSdk" folder under the app cache dir on the first call and keeps its path.
	 * If that fails, the error is logged and the current value, possibly null, is returned.
	 */
	public static String getCacheDir(Context context) {
		try {
			if (TextUtils.isEmpty(cacheDirPath)) {
				File file_check = new File(context.getCacheDir(), "VAdNetSdk");
				file_check.mkdirs();
				cacheDirPath = file_check.getAbsolutePath();
			}
		}catch (Throwable throwable){
			ErrorLogger.logError(throwable,"init adnetsdk default directory error ");
		}
		return cacheDirPath;
	}

	public static Downloader getConfig(Context context) {
		return DownloaderProvider.getDownloader(context);
	}

	public static void prefetch(Activity activity) {
		if (activity == null) {
			return;
		}
		final Context appContext = activity.getApplicationContext();
		// The saved refresh time is loaded before refreshForNetwork, so its interval check sees
		// the stored timestamp and not zero.
		app.tnc2.ExecutorManager.getInstance(activity.getApplicationContext()).getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				TncManager.getInstance(appContext).loadLastRefreshTime();
				TncManager.getInstance(appContext);
				TncManager.refreshForNetwork(appContext);
			}
		});
	}

	/**
	 * Set by TncManager.getInstance to the singleton, which maps URLs through TncSettings.
	 */
	public static StringTransformer callback;

	public static void setCallback(StringTransformer callback2) {
		callback = callback2;
	}

	public static StringTransformer getCallback() {
		return callback;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
