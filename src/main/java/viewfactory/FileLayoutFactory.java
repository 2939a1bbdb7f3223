/*
 * Inflates a layout by id with no parent view, so the root element's layout parameters are not
 * applied.
 */
package viewfactory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates the local file browser's layouts.
 */
public class FileLayoutFactory {
    public static View create(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
