package app.network.download;

import java.io.IOException;

/**
 * 可查询连接的状态
 */
public interface Connection {

	/**
	 * 返回指定的回复头
	 * @param headerName 回复头的name
	 * @return 回复头的值
	 */
	String getHeader(String headerName);

	/**
	 * 返回此次响应的回复Code
	 * @return 响应的code
	 */
	@SuppressWarnings("unused")
	int getResponseCode() throws IOException;

	/**
	 * Counterpart to creating the connection; call it once the response is no longer needed.
	 */
	@SuppressWarnings("unused")
	void disconnect();
}
