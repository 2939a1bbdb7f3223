/*
 * Empties the platform's static TextLine cache by reflection, nulling each slot of its sCached
 * array, and offers a helper that finds a declared field by name by walking up a class's
 * superclass chain.
 */
package app.avatarframe;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class TextLineCacheFixer {

    public static final String TAG = "FixHwLeak";

    public static void fix() {
        try {
            // getDeclaredField is needed because the field is not public, and setAccessible lets
            // field.get(null) read it as a static.
            Field   field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            if (null != field) {
                Object objCached = field.get(null);
                if (null != objCached) {
                    int length = Array.getLength(objCached);

                    for (int i = 0; i < length; i++) {
                        Array.set(objCached, i, null);
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only printed, so the cache is left as it was.
            e.printStackTrace();
        }
    }

    public static Field findFieldInHierarchy(Object cachedTextLine, String fieldName) {
        Class<?> clazz = cachedTextLine.getClass();
        Field field = null;
        // The walk stops before Object, so fields declared on Object are not searched; if no class
        // declares the name, the result is null.
        while (clazz != Object.class && clazz != null) {
            try {
                field = clazz.getDeclaredField(fieldName);
                break;
            } catch (NoSuchFieldException e) {
                LOG.E(TAG, e.getMessage());
                clazz = clazz.getSuperclass();
            }
        }
        return field;
    }
}
