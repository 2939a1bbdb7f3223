/*
 * Declares string-keyed storage operations: removing, clearing, testing for a key, and writing
 * strings or string sets.
 */
package app.reader.prefs;

import java.util.Set;

/**
 * 键值存储操作接口
 */
public interface PrefStore {

    void remove(String key);

    void clear();

    boolean contains(String key);

    void putString(String key, String value);

    void putStringIfAbsent(String key, String value);

    void putStringSet(String key, Set<String> value);

}
