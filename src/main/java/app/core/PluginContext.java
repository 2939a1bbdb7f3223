/*
 * Wraps a Context so that getResources returns the application's resources and getClassLoader
 * returns the wrapped context's class loader, both captured once at construction. Static helpers
 * forward Application attach and create events to APP and set a named field by reflection.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

public class PluginContext extends ContextWrapper {
    public Resources resources = null;
    public ClassLoader classLoader = null;

    public PluginContext(Context context) {
        super(context);
        resources = context.getApplicationContext().getResources();
        classLoader = context.getClassLoader();
    }

    public static void onAttachBaseContext(Application app) {
        APP.onApplicationAttachBaseContext(app);
    }

    public static void onCreate(Application app) {
        APP.onApplicationCreated(app);
    }

    /**
     * Walks from the runtime class up through every superclass and sets each declared field with
     * that name, so a name shadowed in a superclass is set too. Classes lacking the field are
     * skipped silently; a null object or empty name does nothing.
     */
    public static void setField(Object obj, String fieldName, Object value) {
        if (obj == null || TextUtils.isEmpty(fieldName)) {
            return;
        }

        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(obj, value);
                }
            } catch (Throwable e) {
            }
            clazz = clazz.getSuperclass();
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
