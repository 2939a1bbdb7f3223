package app.wifi.http;

/**
 * canHandle selects a handler by path; handle writes its response.
 */
public interface RequestHandler {
	boolean canHandle(String path);
	void	handle(String path, HttpConnection connection) throws Exception;
}
