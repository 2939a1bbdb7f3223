/*
 * Callback that receives headers as a single name-to-value map.
 */
package app.network.download;

import java.util.Map;

public interface HeaderCallback {

    void onHeaders(Map<String, String> headMap);
}
