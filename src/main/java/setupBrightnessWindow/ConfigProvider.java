/*
 * Supplies a configuration as a JSONObject through a single getter.
 */
package setupBrightnessWindow;

import org.json.JSONObject;

public interface ConfigProvider {
    JSONObject getConfigJson();
}
