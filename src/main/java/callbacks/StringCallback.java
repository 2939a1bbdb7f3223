/*
 * Single-method callback that hands one string result to its caller.
 */
package callbacks;

public interface StringCallback {
    void onResult(String host);
}
