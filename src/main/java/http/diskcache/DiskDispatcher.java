/*
 * Runs on one background thread, taking requests from the shared priority queue and answering each
 * from the disk cache where it can. A request goes to the network when its file is missing or
 * unreadable, when saving is disabled, when useCache is set and the entry has expired, or when a
 * byte entry has no data. Otherwise the decoded entry is delivered through the request's callback
 * as coming from the cache.
 */
package http.diskcache;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.util.concurrent.BlockingQueue;

/**
 * 从硬盘缓存中获取数据
 *
 */
public class DiskDispatcher extends Thread 
{
	/** The queue of CacheRequests to process. */
	public final BlockingQueue<CacheRequest> queue;

	public final DiskCache diskCache;

	public boolean running;

	public DiskDispatcher(BlockingQueue<CacheRequest> queue) 
	{
		super("Thread-PageDiskDispatcher");
		this.queue = queue;

		diskCache = new DiskCache();
	}

	public void quit() 
	{
		// The loop checks this flag only after take() is interrupted, so the thread ends on the
		// first interrupt that follows.
		this.running = true;
	}

	@Override
	public void run() 
	{
		// 设置为后台优先级，尽量不与主线程抢夺资源
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		CacheRequest request = null;

		while (true) 
		{
			try 
			{
				request = queue.take();

				if (request == null || request.isCancelled()) 
				{
					continue;
				}

				request.setDiskCache(diskCache);
				// 优先从硬盘缓存去获得数据
				final CachedResponse cacheEntry = diskCache.get(request.filePath);
				if (cacheEntry == null) 
				{
					request.startNetwork();
				} 
				else if (!request.saveEnabled)
				{
					request.startNetwork();
				}
				else 
				{
					Object object;
					if (request.responseType == HttpCacheResponseType.Strings)
					{
						// A failed decode yields an empty string, never null, so a Strings entry
						// is delivered rather than refetched.
						object = readString(cacheEntry);
					}
					else
					{
						object = cacheEntry.data;
					}

					// 缓存已经失效了，再重新发出请求
					if (request.useCache && cacheEntry.isExpired()) 
					{
						request.startNetwork();
					}
					// 解析数据并回调
					else if (!request.isCancelled()) 
					{
						// hit cache
						if (object != null)
						{
							deliver(request, object);
						}
						else
						{
							request.startNetwork();
						}
					}
				}
			} 
			catch (InterruptedException e) 
			{
				LOG.E("log", e.getMessage());
				if (this.running) 
				{
					return;
				}
				continue;
			}
		}
	}

	private Object readString(CachedResponse cacheEntry) 
	{
		String result = "";
		try
		{
			boolean gzip = CacheUtils.isGzip(cacheEntry.headers);
			LOG.I("HttpChannelCache", "Cache By Disk isGzip" + gzip);
			byte[] src = gzip ? CacheUtils.gunzip(cacheEntry.data) : cacheEntry.data; 
			result = new String(src, CacheUtils.getCharset(cacheEntry.headers));
		}
		catch (Exception e)
		{
		}
		return result;
	}

	private void deliver(CacheRequest request, Object data) 
	{
		ResultCallback callback = request.getCallback();
		if (callback == null)
			return;
		try 
		{
			if (data == null)
				throw new NullPointerException("---Result is Null---");

			callback.onResult(request, request.responseType, data,
					UIHttpCacheEventListener.From.Cache);
		} 
		catch (Exception e) 
		{
			// A failure inside the callback is reported once more as an Error from the cache.
			callback.onResult(request, HttpCacheResponseType.Error, null,
					UIHttpCacheEventListener.From.Cache);
		}
	}

}
