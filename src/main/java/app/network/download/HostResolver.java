/*
 * Maps a hostname to its addresses, throwing UnknownHostException when it cannot resolve it.
 */
package app.network.download;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface HostResolver {

    @SuppressWarnings("unused")
    List<InetAddress> resolve(String hostname) throws UnknownHostException;
}
