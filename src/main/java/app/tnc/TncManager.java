/*
 * Fetches remote configuration by trying each configured host in turn over HTTPS. The first reply
 * whose "message" is "success" and whose "data" parses is passed to the TncSettings listener, and
 * the refresh time is saved. Each attempt ends with message 101 (success) or 102 (failure) on a
 * main-looper handler, which clears the requesting and refreshing flags. Refreshes are gated by a
 * compare-and-set flag and by time windows: 3 hours on Wi-Fi, 12 hours otherwise, and 2 minutes
 * since the last networked request. The instance also maps URLs through TncSettings, loading or
 * syncing its state first when called off the main thread.
 */
package app.tnc;

import app.tnc2.TncSettings;

import app.util.NetworkUtils;
import util.NetUtils;
import app.util.CallbackHandler;
import util.UrlBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.file.JsonObjectRequest;
import app.net.DownloadResponse;
import app.net.RetryPolicy;

import com.bytedance.sdk.component.adnet.d.d;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TncManager implements  ads.config.StringTransformer ,CallbackHandler.Callback {

	public final Context context;

	/**
	 * When true, the config URL carries force=1.
	 */
	public volatile boolean forceRefresh = false;
	/**
	 * Cleared by the first refreshIfDue call, which also zeroes both timestamps so that first
	 * check always passes the time windows.
	 */
	public boolean firstRun = true;
	/**
	 * Set by doRefresh and cleared by handleMessage; refreshIfDue does nothing while it is set.
	 */
	public boolean requesting = false;
	public long lastRefreshTime = 0;
	public long lastRequestTime = 0;
	/**
	 * Ensures only one startRefresh proceeds until handleMessage or doRefresh's catch clears it.
	 */
	public AtomicBoolean refreshing = new AtomicBoolean(false);

	/**
	 * Makes loadLastRefreshTime run once; refreshIfDue also uses it to allow an offline refresh
	 * before the load has happened.
	 */
	public volatile  boolean loaded = false;


	/**
	 * Wi-Fi state when the singleton was created. True sends refreshIfNeeded through the interval
	 * check; false only schedules syncIfStale.
	 */
	public final boolean syncRefresh;
	/**
	 * Bound to the main looper, so 101/102 results are handled one at a time on the main thread.
	 */
	public final CallbackHandler handler = new CallbackHandler(Looper.getMainLooper(), this);

	public static TncManager instance;

	/**
	 * Only the first caller's context matters; later calls return the same instance whatever
	 * context they pass.
	 */
	public static TncManager getInstance(Context context) {
		synchronized (TncManager.class) {
			if (instance == null) {
				instance = new TncManager(context.getApplicationContext(), NetUtils.isWifi(context));
				TncDependencies.setCallback(instance);
			}
			return instance;
		}
	}

	public TncManager(Context context, boolean syncRefresh) {
		this.context = context;
		this.syncRefresh = syncRefresh;
	}

	/**
	 * Each failure moves to index+1 until the index passes the end of the list, which then sends
	 * 102. With two hosts that both fail, indexes 0 and 1 fail and index 2 reports 102.
	 */
	private void requestFromHost(final int index) {
		String[] hosts = getHosts();
		if (hosts == null || hosts.length <= index) {
			sendMessage(102);
			return;
		}

		String host = hosts[index];
		if (TextUtils.isEmpty(host)) {
			sendMessage(102);
			return;
		}
		try {
			String url = buildConfigUrl(host);
			if (TextUtils.isEmpty(url)) {
				//解析无参数组装出错，设置失败
				sendMessage(102);
				return;
			}


			JSONObject jsonObject = new JSONObject();
			
			JsonObjectRequest request = new JsonObjectRequest(0, url,
					jsonObject, new DownloadResponse.Listener<JSONObject>() {
				@Override
				public void onResponse(DownloadResponse<JSONObject> response) {
					// A null body, a message other than "success", or a parse that returns false
					// or throws all fall through to the next host.
					if (response.data == null) {
						retryFromHost(TncManager.this, index + 1);
						return;
					}

					String result = null;
					try {
						result = response.data.getString("message");
					} catch (Exception e) {
					}
					boolean success = "success".equals(result);
					if (!success) {
						retryFromHost(TncManager.this, index + 1);
						return;
					}

					try {
						if (applyConfig(TncManager.this, response.data)) {
							dispatchMessage(TncManager.this, 101);
						} else {
							retryFromHost(TncManager.this, index + 1);
						}
					} catch (Exception e) {
						retryFromHost(TncManager.this, index + 1);
					}
				}

				@Override
				public void onError(DownloadResponse<JSONObject> error) {
					retryFromHost(TncManager.this, index + 1);
				}
			});
			// A 10-second timeout with no retries at the request level, so falling back to the
			// next host is the only retry.
			request.setRetryPolicy(new RetryPolicy().setTimeout(10000).setMaxRetries(0));
			request.build(TncDependencies.getConfig(context));
		} catch (Throwable e) {
			// A failure while building or sending the request moves to the next host straight
			// away, on the same thread.
			d.OooO0OO("AppConfig", "try app config exception: " + e);
			requestFromHost(index + 1);
		}
	}

	public static void retryFromHost(TncManager manager, int index) {
		manager.requestFromHost(index);
	}

	public static boolean applyConfig(TncManager manager, Object responseData) throws Exception {
		return manager.parseConfig(responseData);
	}

	/**
	 * A String is parsed and its "message" checked again; a JSONObject is used as is; any other
	 * type returns false. A missing "data" object throws, which the caller treats as a failure for
	 * this host.
	 */
	private boolean parseConfig(Object configObj) throws Exception {
		JSONObject jsonObject = null;

		if (configObj instanceof String) {
			String data = (String) configObj;
			if (TextUtils.isEmpty(data)) {
				return false;
			}
			jsonObject = new JSONObject(data);
			//验证返回结果状态
			boolean success = "success".equals(jsonObject.getString("message"));
			if (!success) {
				return false;
			}

		} else if (configObj instanceof JSONObject) {
			jsonObject = (JSONObject) configObj;
		}


		if (jsonObject == null) {
			return false;
		}
		JSONObject data = jsonObject.getJSONObject("data");

		// The timestamp is saved here, but the lastRefreshTime field is updated only when
		// handleMessage receives 101.
		synchronized (this) {
			final SharedPreferences sp = context.getSharedPreferences("ss_app_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("last_refresh_time", System.currentTimeMillis());
			editor.apply();
		}

		//回调业务方
		if (TncSettings.getInstance().getTncListener() != null){
			TncSettings.getInstance().getTncListener().onConfig(data);
		}

		return true;
	}

	/**
	 * Location parameters are added only when both latitude and longitude are known. The ABI is
	 * CPU_ABI below API 21, otherwise the first SUPPORTED_ABIS entry; if reading it throws, the
	 * abi parameter is left out.
	 */
	private String buildConfigUrl(String host) {
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		Address lastLocation = TncDependencies.getNetDepend().getLastKnownAddress(context);
		UrlBuilder builder = new UrlBuilder("https://" + host + "/get_domains/v4/");
		if (lastLocation != null && lastLocation.hasLatitude() && lastLocation.hasLongitude()) {
			builder.addParam("latitude", lastLocation.getLatitude());
			builder.addParam("longitude", lastLocation.getLongitude());
			String city = lastLocation.getLocality();
			if (!TextUtils.isEmpty(city)) {
				builder.addParam("city", Uri.encode(city));
			}
		}
		if (forceRefresh) {
			builder.addParam("force", 1);
		}


		try {
			String ABIParamString = null;
			if (Build.VERSION.SDK_INT < 21) {
				ABIParamString = Build.CPU_ABI;
			} else {
				ABIParamString = Build.SUPPORTED_ABIS[0];
			}
			builder.addParam("abi", ABIParamString);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		builder.addParam("aid", TncDependencies.getNetDepend().getAppId());
		builder.addParam("device_platform", "android");
		builder.addParam("channel", TncDependencies.getNetDepend().getChannel());
		builder.addParam("version_code", TncDependencies.getNetDepend().getVersionCode());
		builder.addParam("custom_info_1", TncDependencies.getNetDepend().getAppName());

		return builder.toString();
	}

    private void sendMessage(int key) {
        if (handler != null) {
            handler.sendEmptyMessage(key);
        }
    }

	/**
	 * Does nothing until getInstance has run. Wi-Fi uses the 3-hour window and other networks the
	 * 12-hour one.
	 */
	public static void refreshForNetwork(Context context) {
		if (instance != null) {
			if (NetUtils.isWifi(context)) {
				instance.refreshIfNeeded(true);
			} else {
				instance.refresh();
			}
		}
	}

	public static void dispatchMessage(TncManager manager, int key) {
		manager.sendMessage(key);
	}

	/**
	 * Example: on Wi-Fi, the last refresh was 4 hours ago and the last request 5 minutes ago.
	 * Since 4 h > 3 h and 5 min > 2 min, a refresh starts. Once the saved time is loaded, an
	 * offline device is skipped.
	 */
	private void refreshIfDue(boolean wifi) {
		if (requesting) {
			return;
		}

		if (firstRun) {
			firstRun = false;
			// clear ts info at the first run
			lastRefreshTime = 0;
			lastRequestTime = 0;
		}

		long autoTimeDuration = DateUtils.HOUR_IN_MILLIS * 12;
		long autoTimeDurationWifi = DateUtils.HOUR_IN_MILLIS * 3;
		long now = System.currentTimeMillis();
		long duration = wifi ? autoTimeDurationWifi : autoTimeDuration;
		if ((now - lastRefreshTime) > duration && (now - lastRequestTime) > 120000) {
			boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
			if (!loaded || hasNetwork) {
				startRefresh(hasNetwork);
			}
		}
	}

	private boolean requestFirstHost() {
		String[] hosts = getHosts();
		if (hosts != null && hosts.length != 0) {
			requestFromHost(0);
		} else {
			sendMessage(102);
		}

		return false;
	}


	/**
	 * Runs onSync at most once an hour. It stamps lastRefreshTime first, so an exception from the
	 * listener, which is swallowed, still counts as a sync.
	 */
	public synchronized void syncIfStale() {
		if (System.currentTimeMillis() - this.lastRefreshTime > 60 * 60 * 1000) {
			this.lastRefreshTime = System.currentTimeMillis();
			try {
				if (TncSettings.getInstance().getTncListener() != null){
					TncSettings.getInstance().getTncListener().onSync();
				}
			}catch (Exception e){}
		}
	}

	public void refresh() {
		refreshIfNeeded(false);
	}

	/**
	 * Without syncRefresh, a sync is queued only while lastRefreshTime is zero or less, meaning
	 * nothing has been loaded or refreshed yet.
	 */
	public synchronized void refreshIfNeeded(boolean wifi) {
		if (syncRefresh) {
			refreshIfDue(wifi);
		} else {
			long lastTime = lastRefreshTime;
			if (lastTime <= 0) {
				try {
					app.tnc2.ExecutorManager.getInstance(context).getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							syncIfStale();
						}
					});
				} catch (Throwable e) {
				}
			}
		}

	}

	/**
	 * A saved time later than the current clock is clamped to now, so elapsed time never goes
	 * negative.
	 */
	public synchronized void loadLastRefreshTime() {
		if (loaded) {
			return;
		}
		loaded = true;
		final SharedPreferences sp = context.getSharedPreferences("ss_app_config", Context.MODE_PRIVATE);
		long saved = sp.getLong("last_refresh_time", 0);
		long now = System.currentTimeMillis();
		lastRefreshTime = saved > now ? now : saved;
		if (TncSettings.getInstance().getTncListener() != null){
			TncSettings.getInstance().getTncListener().onInit();
		}
	}

	/**
	 * lastRequestTime is updated only when there is a network, so offline attempts don't start the
	 * 2-minute throttle. The request itself runs on the executor.
	 */
	public boolean startRefresh(final boolean hasNetwork) {
		d.OooO0OO("TNCManager", "doRefresh: updating state " + refreshing.get());
		if (!refreshing.compareAndSet(false, true)) {
			d.OooO0OO("TNCManager", "doRefresh, already running");
			return false;
		}

		if( hasNetwork ) {
			lastRequestTime = System.currentTimeMillis();
		}

		app.tnc2.ExecutorManager.getInstance(context).getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				doRefresh(hasNetwork);
			}
		});

		return true;
	}

	/**
	 * Without a network it reports 102 at once, which still clears the flags through
	 * handleMessage.
	 */
	public void doRefresh(boolean hasNetwork) {
		d.OooO0OO("TNCManager", "doRefresh, actual request");
		loadLastRefreshTime();
		this.requesting = true;
		if (!hasNetwork) {
            handler.sendEmptyMessage(102);
		} else {
			try {
				requestFirstHost();
			} catch (Exception e) {
				// If requestFirstHost throws, no 101 or 102 message follows, so the flags have to be
				// cleared here.
				requesting = false;
				refreshing.set(false);
			}
		}
	}


	/**
	 * The host list comes from getPermissions; null or empty becomes an empty array, which
	 * requestFirstHost reports as 102.
	 */
	public String[] getHosts() {
		String[] permissions = TncDependencies.getNetDepend().getPermissions();
		return (permissions != null && permissions.length > 0) ? permissions : new String[]{};
	}

	/**
	 * refresh() runs before refreshing is cleared, so any startRefresh it reaches returns false at
	 * the compare-and-set.
	 */
	@Override
	public void handleMessage(Message msg) {
		// 101: config refreshed, 102: refresh failed
		switch (msg.what) {
			case 101:
				requesting = false;
				lastRefreshTime = System.currentTimeMillis();
				d.OooO0OO("TNCManager", "doRefresh, succ");
				if (firstRun) {
					refresh();
				}
				refreshing.set(false);
				break;
			case 102:
				requesting = false;
				if (firstRun) {
					refresh();

				}
				d.OooO0OO("TNCManager", "doRefresh, error");
				refreshing.set(false);
				break;
		}
	}

	/**
	 * An empty URL is returned unchanged. On the main thread it is only mapped, with no
	 * SharedPreferences load or sync. Any Throwable returns the URL as it was before mapping.
	 */
	@Override
	public String transform(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				url = TncSettings.getInstance().mapUrl(url);
			} catch (Throwable e) {
			}
			return url;
		}else {
			try {
				if (syncRefresh) {
					loadLastRefreshTime();
				} else {
					syncIfStale();
				}
				url = TncSettings.getInstance().mapUrl(url);
			} catch (Throwable e) {
			}
			return url;
		}
	}
}
