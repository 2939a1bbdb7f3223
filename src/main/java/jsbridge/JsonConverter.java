/*
 * Pluggable JSON codec that JsonParser uses for all non-org.json types.
 */
package jsbridge;

import android.support.annotation.NonNull;

import java.lang.reflect.Type;

public interface JsonConverter {

    @NonNull
    <T> T fromJson(@NonNull String json, @NonNull Type clazz);

    @NonNull
    <T> String toJson(@NonNull T obj);
}
