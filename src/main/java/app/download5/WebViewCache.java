/*
 * Keeps local copies of CSS and JavaScript files and hands them to a WebView in place of network
 * loads. fetchCacheConfig requests a config with conditional headers built from the saved etag and
 * last-modified values and stores any new header values. It passes the body to parseConfig, which
 * fills domains, the zip bundle entry and the source list. removeUnusedFiles then deletes cache
 * files the config does not list and downloads what is missing through downloadSource, either file
 * by file or as one zip. interceptResource serves the cached files back by mapping a request url
 * to the same file name.
 */
package app.download5;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import util.ZipExtractor;

public class WebViewCache {
	public CacheItem zipFile;
	public List<String> domains;
	public List<CacheItem> sources;
	/**
	 * Keyed by source file name: parseConfig sets each entry to true, and removeUnusedFiles turns
	 * it false for files already on disk, so entries still true are the ones missing locally.
	 */
	public HashMap<String, Boolean> sourceFlags;

	public static final String cacheKeyName = "webview_cache_http";
	public static final String etagHeader  = "etag";
	public static final String lastModifiedHeader = "last-modified";
	public static final String ifNoneMatchHeader ="If-None-Match";
	public static final String ifModifiedSinceHeader = "If-Modified-Since";
	public static final String separator = ";";
	public static final String tempSuffix = ".tmp";
	public static final int MAX_DOMAINS = 3;
	public static final int MAX_SOURCES = 15;

	public WebViewCache()
	{
		createCacheDir();
		initCollections();
	}

	public static String getSavedCacheInfo() {
		return SPHelperTemp.getInstance().getString(cacheKeyName, "");
	}

	public static void saveCache(String etag, String lastModified) {
		saveCacheInfo(etag, lastModified);
	}

	private boolean isFileComplete(String filename, int size) {
		return FILE.isExist(filename) && FILE.getSize(filename) == size;
	}

	/**
	 * index selects the domain, and each failure retries with index + 1: with domains [A, B], a
	 * file is tried from A, then from B, and is given up when index reaches 2. Items with no size,
	 * url or name, or whose path would leave the cache directory, are skipped.
	 */
	private void downloadSource(final CacheItem item, final int index) {
		if (index < domains.size() && item != null && item.size > 0
				&& !TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(item.fileName)
				&& isInsideCacheDir(getCachePath(item.fileName))) {
			HttpChannel ch = new HttpChannel();
			final String tmpPath = getCachePath(item.fileName) + tempSuffix;
			ch.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(HttpEvent event, int type, Object obj) {
					switch (type) {
						case 0:
							// 请求失败，换下一个域名重试
							downloadSource(item, index + 1);
							break;
						case 7:
							// A completed download only counts if its byte length matches the
							// configured size; a short or oversized file is discarded and the next
							// domain is tried.
							if (isFileComplete(tmpPath, item.size)) {
								String cachePath = getCachePath(item.fileName);
								FILE.rename(tmpPath, cachePath);
								// zip文件，解压缩
								if (item.fileName.endsWith(".zip")) {
									// The zip is deleted only after a successful extraction into
									// the cache directory; if unzip fails, it stays in place.
									if (new ZipExtractor().unzip(cachePath, PATH.getWebViewCacheDir(), true)) {
										FILE.delete(cachePath);
									}
								}
							} else {
								FILE.delete(tmpPath);
								downloadSource(item, index + 1);
							}
							break;
						default:
							break;
					}
				}
			});
			ch.downloadFile(domains.get(index) + item.url, tmpPath);
		}
	}

	private static boolean isInsideCacheDir(String path) {
		try {
			String base = new File(PATH.getWebViewCacheDir()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	public void createCacheDir()
	{
		FILE.createDir(PATH.getWebViewCacheDir());
	}

	public void initCollections()
	{
		if (domains == null) {
			domains = new ArrayList<String>();
		}
		if (sources == null) {
			sources = new ArrayList<WebViewCache.CacheItem>();
		}
		if (sourceFlags == null) {
			sourceFlags = new HashMap<String, Boolean>();
		}

	}

	public static String getCachePath(String fileName)
	{
		return PATH.getWebViewCacheDir() + fileName;
	}

	public static String toCacheFileName(String url)
	{
		String fileName = "";
		if (!TextUtils.isEmpty(url)) {
			try {
				URL reader = new URL(url);
				String path = reader.getPath();
				fileName = path.substring(1).replace("/", "_");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}

	private void removeUnusedFiles()
	{
		// Without a full config, for example after an empty or failed parse, nothing is deleted or
		// downloaded.
		if (domains.size() <= 0 || sources.size() <= 0 || zipFile == null)
			return;
		File cacheDir = new File(PATH.getWebViewCacheDir());
		if (cacheDir.exists() && cacheDir.isDirectory())
		{
			File[] files = cacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return true;
				}
			});
			if (files != null) {
				int len = files.length;
				// The filter accepts every file, so anything not named in the config, including
				// leftover ".tmp" files, is deleted.
				for (int i = 0; i < len; i++) {
					String currentName = files[i].getName();
					// 要记录被引用的文件位置，没有标记过的都要删除
					if (sourceFlags.containsKey(currentName)) {
						sourceFlags.put(currentName, false);
					} else {
						files[i].delete();
					}
				}
			}
			// 本地缺失的资源
			List<CacheItem> omits = new ArrayList<WebViewCache.CacheItem>();
			int cacheSize = sources.size();
			boolean isOver = false;
			int totalSize = 0;
			// Sums the sizes of the missing files in list order, and once the sum reaches the zip
			// size, fetches the single zip instead. For a zip size of 100 and missing files of 40
			// and 70, the sum reaches 110 and only the zip is fetched; with missing files of 40
			// and 20, both are fetched separately.
			for (int i = 0; i < cacheSize; i++) {
				CacheItem item = sources.get(i);
				if (sourceFlags.containsKey(item.fileName) && sourceFlags.get(item.fileName)) {
					totalSize += item.size;
					if (totalSize >= zipFile.size) {
						isOver = true;
						break;
					}
					omits.add(item);
				}
			}
			if (isOver) {
				downloadSource(zipFile, 0);
			} else {
				int omitSize = omits.size();
				for (int i = 0; i < omitSize; i++) {
					downloadSource(omits.get(i), 0);
				}
			}
		}
	}

	public void fetchCacheConfig()
	{
		HttpChannel ch = new HttpChannel();
		String cacheInfo = getSavedCacheInfo();
		// Defaults to empty strings, so when nothing was saved, any non-empty etag or
		// last-modified in the response counts as changed.
		final String[] savedInfo = {"", ""};
		if (!TextUtils.isEmpty(cacheInfo)) {
			String cacheValues[] = cacheInfo.split(separator);
			// split drops trailing empty strings, so a saved value like "abc;" yields one part and
			// no conditional headers are sent.
			if (cacheValues != null && cacheValues.length == 2) {
				savedInfo[0] = cacheValues[0];
				savedInfo[1] = cacheValues[1];
				ch.addHeader(ifNoneMatchHeader, savedInfo[0]);
				ch.addHeader(ifModifiedSinceHeader, savedInfo[1]);
			}
		}
		ch.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpEvent event, int type, Object obj) {
				switch (type) {
					case 10:
						// 响应头：记录etag和last-modified
						String eTag = savedInfo[0];
						String lastModified = savedInfo[1];
						boolean isNeedSave = false;
						@SuppressWarnings("unchecked")
						LinkedHashMap<String, String> headers = (LinkedHashMap<String, String>) obj;
						if (headers != null && headers.containsKey(etagHeader)
								&& !headers.get(etagHeader).equals(eTag)) {
							eTag = headers.get(etagHeader);
							isNeedSave = true;
						}
						if (headers != null && headers.containsKey(lastModifiedHeader)
								&& !headers.get(lastModifiedHeader).equals(lastModified)) {
							lastModified = headers.get(lastModifiedHeader);
							isNeedSave = true;
						}
						if (isNeedSave) {
							saveCache(eTag, lastModified);
						}
						break;
					case 5:
						// 缓存配置变更，重新清理本地文件
						parseConfig((String) obj);
						removeUnusedFiles();
					default:
						break;
				}
			}
		});

		ch.sendGetRequest(com.torbedor.iReader.app.URL.URL_WEBVIEW_CACHE);
	}

	public static void saveCacheInfo(String eTag, String lastModified) {
		String cacheInfo = eTag + separator +lastModified;
		if (!TextUtils.isEmpty(cacheInfo)) {
			SPHelperTemp.getInstance().setString(cacheKeyName, cacheInfo);
		}
	}

	/**
	 * All old state is cleared first, so a failed or partial parse leaves only what was read
	 * before the error, never a mix with the previous config.
	 */
	private void parseConfig(String json)
	{
		// 先清空旧的配置
		domains.clear();
		sources.clear();
		sourceFlags.clear();
		zipFile = null;
		if (TextUtils.isEmpty(json)) return;
		try {
			JSONObject root = new JSONObject(json);
			JSONArray domainList = root.optJSONArray("domain");
			if (domainList != null && domainList.length() > 0) {
				int size = domainList.length();
				for (int i = 0; i < size; i++) {
					if (!TextUtils.isEmpty(domainList.optString(i))) {
						domains.add(domainList.optString(i));
					}
					// Blank domain entries are skipped and do not count toward the cap.
					if (domains.size() == MAX_DOMAINS) break;
				}
			}
			JSONObject zip = root.optJSONObject("zip");
			if (zip != null) {
				zipFile = new CacheItem();
				zipFile.url = zip.optString("url");
				zipFile.size = zip.optInt("size");
				zipFile.fileName = zip.optString("fileName");
			}
			JSONArray sourceList = root.optJSONArray("source");
			if (sourceList != null && sourceList.length() > 0) {
				int size = sourceList.length();
				for (int i = 0; i < size; i++) {
					JSONObject source = sourceList.optJSONObject(i);
					if (source != null) {
						CacheItem item = new CacheItem();
						item.url = source.optString("url");
						item.size = source.optInt("size");
						item.fileName = source.optString("fileName");
						sources.add(item);
						// Duplicate file names share one flag, but both items stay in sources.
						sourceFlags.put(item.fileName, true);
					}
					if (sources.size() == MAX_SOURCES) break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static WebResourceResponse interceptResource(String url)
	{
		// Only urls ending in .css or .js are considered, so a url with a query string is not
		// served from the cache; returning null lets the WebView load it normally.
		if ( (url.endsWith(".css") || url.endsWith(".js"))) {
			String filePath = getCachePath(toCacheFileName(url));
			if (FILE.isExist(filePath)) {
				try {
					String mimeType = url.endsWith(".css") ? "text/css" : "text/javascript";
					FileInputStream stream = new FileInputStream(filePath);
					return new WebResourceResponse(mimeType, "utf-8", stream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public class CacheItem {
		public String url;
		public String fileName;
		public int size;
		public String extraInfo;
	}
}
