/*
 * Key-value store whose put may decline, reporting the outcome as a boolean.
 */
package app.image;

public interface ValueStore<K, V> {

    boolean tryPut(K key, V v);

    V get(K key);
}
