/*
 * A Connection that also exposes the response body stream and can be closed.
 */
package app.network.download;

import java.io.IOException;
import java.io.InputStream;

public interface StreamConnection extends Connection {

	@SuppressWarnings("unused")
	InputStream getInputStream() throws IOException;

	@SuppressWarnings("unused")
	void close();
}
