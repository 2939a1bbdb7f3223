/*
 * Resolves a URL's host to addresses off the calling thread and caches them per host. lookup posts
 * resolve to a handler on the preconnect looper. resolve serves a fresh cache entry directly;
 * otherwise it tries the host DNS resolver, then the system one, caches a non-empty result, and
 * falls back to a stale entry. If resolution outlasts the timeout, a delayed task on the
 * watchdog-looper handler reports the stale entry, or null.
 */
package app.network.download;

import android.net.Uri;
import android.os.Handler;

import app.download2.DownloadComponentManager;
import app.settings.DownloadSettings;
import app.worker.WatchDog;
import com.ss.android.socialbase.downloader.i.h;
import download.preconnect.PreconnectManager;

import java.net.InetAddress;
import java.util.List;

/**
 * 显式Dns解析
 */
public class DnsResolver {

	public DnsResolver() {
		hostCache = new h<>(4, 16, false);
		workerHandler = new Handler(PreconnectManager.getLooper());
		callbackHandler = new Handler(WatchDog.getLooper());
	}

	public static class DnsResolverHolder {
		public static final DnsResolver INSTANCE = new DnsResolver();

		public static DnsResolver getInstance() {
			return INSTANCE;
		}
	}

	public static DnsResolver getInstance() {
		return DnsResolverHolder.getInstance();
	}

	@SuppressWarnings("unused")
	public interface LookupCallback {
		void onResolved(String url, List<InetAddress> addressList);
	}

	public static class DnsCacheEntry {
		public long timestamp;
		public List<InetAddress> addresses;
	}

	public final h<String, DnsCacheEntry> hostCache;
	public final Handler workerHandler;
	public final Handler callbackHandler;

	/**
	 * Updates an existing entry in place or creates one, refreshing its timestamp so the expiry
	 * window restarts.
	 */
	private void cacheAddresses(String host, List<InetAddress> addresses) {
		synchronized (hostCache) {
			DnsCacheEntry entry = hostCache.get(host);
			if (entry == null) {
				entry = new DnsCacheEntry();
				hostCache.put(host, entry);
			}
			entry.addresses = addresses;
			entry.timestamp = System.currentTimeMillis();
		}
	}

	private void resolve(final String url, final LookupCallback callback, final long timeout) {
		try {
			final Uri uri = Uri.parse(url);
			final String host = uri.getHost();
			final DnsCacheEntry cached;
			synchronized (hostCache) {
				cached = hostCache.get(host);
			}
			// Entries expire after dns_expire_min minutes, default 10, which is 600000 ms; a hit
			// invokes the callback on the worker thread and skips resolution.
			if (cached != null && System.currentTimeMillis() - cached.timestamp < DownloadSettings.getEmpty().getInt("dns_expire_min", 10) * 60 * 1000) {
				if (callback != null) {
					callback.onResolved(url, cached.addresses);
				}
				return;
			}
			// 解析超时时先回调旧的缓存结果
			final Runnable timeoutTask = new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onResolved(url, cached == null ? null : cached.addresses);
					}
				}
			};
			// Removed after resolution; if it has already run, the callback fires a second time
			// below with the new result.
			callbackHandler.postDelayed(timeoutTask, timeout);
			List<InetAddress> resultList = null;
			if (DownloadSettings.getEmpty().getInt("use_host_dns", 1) == 1) {
				HostResolver dns = DownloadComponentManager.getDnsResolver();
				if (dns != null) {
					try {
						resultList = dns.resolve(host);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			}
			// Falls back to the system resolver when host DNS is disabled, absent, threw, or
			// returned nothing.
			if (resultList == null || resultList.isEmpty()) {
				HostResolver dns = DownloadComponentManager.getSystemDns();
				try {
					resultList = dns.resolve(host);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
			// A failed lookup leaves the old cache entry untouched and reports its addresses
			// instead of null.
			if (resultList != null && !resultList.isEmpty()) {
				cacheAddresses(host, resultList);
			} else if (cached != null) {
				resultList = cached.addresses;
			}
			callbackHandler.removeCallbacks(timeoutTask);
			if (callback != null) {
				callback.onResolved(url, resultList);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public void lookup(final String url, final LookupCallback callback, final long timeout) {
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				resolve(url, callback, timeout);
			}
		});
	}
}
