/*
 * Merges cache requests by key and feeds them to one background DiskDispatcher: only the first
 * request for a key goes on the priority queue, while later ones join its list in pendingRequests.
 * The callback built here removes that key's list when a result arrives and passes the result to
 * every listener in it, so the next request for the key starts afresh. The map is guarded by
 * locking on itself.
 */
package http.diskcache;

import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheManager {
	public static CacheManager instance = null;
	/** Used for generating monotonically-increasing sequence numbers for requests. */
	public final AtomicInteger sequence = new AtomicInteger();
	// 发出的请求列表
	public final Map<String, LinkedList<CacheRequest>> pendingRequests = new HashMap<String, LinkedList<CacheRequest>>();
	// 请求队列，有优先级比较、处理
	public final PriorityBlockingQueue<CacheRequest> queue = new PriorityBlockingQueue<CacheRequest>();

	/**
	 * 执行请求缓冲
	 */
	public final void request(String key, String filePath, HttpCacheResponseType responseType, UIHttpCacheEventListener listener) {
		// Both reading from and saving to the cache are enabled for requests made here.
		addRequest(key, CacheConfig.getInstance().getCacheDir(), true, true, responseType, listener);
	}



	public final void addRequest(String port_method, String keyValue, boolean enableCache, boolean enableSave, HttpCacheResponseType responseType,
							UIHttpCacheEventListener listener) {

		String cacheDir = CacheConfig.getInstance().getCacheDir();

		CacheRequest request = new CacheRequest(port_method, cacheDir, enableSave, enableCache, responseType);
		request.setListener(listener);
		enqueue(request);
	}

	public CacheManager()
	{
		// Each manager starts its own dispatcher thread, which takes requests from this queue.
		new DiskDispatcher(this.queue).start();
	}

	public final void cancel(String key) 
	{
		synchronized (pendingRequests) 
		{
			// Lists in the map are never empty, since the callback clears a list only after
			// removing it. Only the first request was queued, so releasing it cancels its channel
			// and makes the dispatcher skip it; merged requests are dropped without a callback.
			LinkedList<CacheRequest> list = pendingRequests.remove(key);
			if (list != null) {
				CacheRequest r = list.getFirst();
				list.clear();
				r.release();
			}

		}
	}

	/**
	 * 加入请求列表，当没有相同的请求时
	 */
	private void enqueue(CacheRequest request) {
		// Sequence numbers break priority ties, so equal-priority requests leave the queue in
		// numbering order.
		request.setSequence(nextSequence());
		request.setCallback(createCallback());
		synchronized (pendingRequests) {
			// A request for this key is already waiting, so this one just joins the list and
			// shares its result.
			if (pendingRequests.containsKey(request.key)) {
				LinkedList<CacheRequest> requests = pendingRequests
						.get(request.key);
				if (requests == null)
					requests = new LinkedList<CacheRequest>();

				requests.add(request);
				pendingRequests.put(request.key, requests);
			} else {
				LinkedList<CacheRequest> crs = new LinkedList<CacheRequest>();
				crs.add(request);
				pendingRequests.put(request.key, crs);
				queue.add(request);
			}
		}
	}

	public static CacheManager getInstance() {
		if (instance == null) {
			synchronized (CacheManager.class) {
				if (instance != null) {
					return instance;
				}
				instance = new CacheManager();
			}
		}
		return instance;
	}

	private int nextSequence() {
		return sequence.incrementAndGet();
	}

	private ResultCallback createCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(final CacheRequest requst,
								 final HttpCacheResponseType type, final Object data,
								 final UIHttpCacheEventListener.From from) {
				synchronized (pendingRequests) {
					// 同key的请求队列中逐个取出，然后执行回调
					String key = requst.key;
					// Removing the list lets the next request for this key be queued afresh. Every
					// merged request's listener gets the result.
					LinkedList<CacheRequest> crs = pendingRequests.remove(key);
					if (crs != null) {
						for (CacheRequest r : crs) {
							UIHttpCacheEventListener listener = r.getListener();
							if (listener != null) {
								listener.onUIHttpEvent(r.filePath, r.key,
										type, data, from);
							}
							r.setListener(null);
						}
						crs.clear();
					}
				}
			}
		};
	}

}
