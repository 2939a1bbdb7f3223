/*
 * String-keyed value store that holds decoded Bitmap objects.
 */
package image.loader;

import android.graphics.Bitmap;

import app.image.ValueStore;

public interface BitmapCache extends ValueStore<String, Bitmap> {
}
