/*
 * Callback that delivers a string together with an integer index.
 */
package callbacks;

public interface StringIntCallback {
    void onResult(String text, int index);
}
