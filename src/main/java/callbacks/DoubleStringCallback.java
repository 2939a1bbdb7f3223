/*
 * Callback interface that delivers two string values to one listener method.
 */
package callbacks;

public interface DoubleStringCallback {
    void onResult(String key, String extra);
}
