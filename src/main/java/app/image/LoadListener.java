/*
 * Callback pair fired when work on a key and its value starts and ends.
 */
package app.image;

public interface LoadListener<K, V> {

    void onStart(K key, V v);

    void onEnd(K key, V v);
}
