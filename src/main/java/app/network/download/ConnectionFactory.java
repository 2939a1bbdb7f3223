package app.network.download;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.List;

/**
 * 用来产生连接的工厂
 **/
public interface ConnectionFactory {

	/**
	 * 产生连接
	 * @param url 下载连接的url
	 * @param headerList 请求头
	 * @return 产生的连接
	 */
	@SuppressWarnings("unused")
	Connection createConnection(String url, List<c> headerList) throws IOException;
}
