/*
 * Finds a DNS server address. It first takes the first server in the active network's
 * LinkProperties, then falls back to the first "nameserver" line of /etc/resolv.conf. It returns
 * null when neither source gives one.
 */
package netutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.torbedor.iReader.app.APP;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;

/**
 * The device's DNS server: the active network's first one, else the first nameserver of
 * /etc/resolv.conf; null when neither names one.
 */
public class DnsUtil {
    public static String getDnsServer() {
        // A RuntimeException from the system service, such as a SecurityException, falls through
        // to the file instead of failing.
        try {
            ConnectivityManager manager = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            LinkProperties properties = network == null ? null : manager.getLinkProperties(network);
            if (properties != null) {
                // The loop returns the first server at once; an empty list falls through to the
                // file.
                for (InetAddress server : properties.getDnsServers()) {
                    return server.getHostAddress();
                }
            }
        } catch (RuntimeException ignored) {
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/etc/resolv.conf"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length > 1 && words[0].equals("nameserver")) {
                    return words[1];
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
