package network;

import java.util.Map;

/**
 * Sends form parameters to an address.
 */
public interface RequestSender {
    void post(String url, Map<String, String> params);
}
