/*
 * Single-method callback that receives one String result.
 */
package jsbridge;

public interface StringCallback {

    void onResult(String value);

}
