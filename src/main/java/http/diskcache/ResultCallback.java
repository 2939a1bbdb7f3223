/*
 * Receives a request's outcome: its type, the decoded data or null on error, and whether it came
 * from cache or network.
 */
package http.diskcache;

import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

public interface ResultCallback 
{
	/**
	 * 请求结果回调
	 */
	public abstract void onResult(CacheRequest request, HttpCacheResponseType type, Object object, UIHttpCacheEventListener.From from);
}
