package animation.drawable;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.net.Uri;

import java.io.IOException;

/**
 * A GIF, WebP or still image as a Drawable, decoded by the platform's ImageDecoder (no native
 * library of the app's); an animated one starts playing. A missing or undecodable image throws
 * IOException.
 */
public class AnimDrawable extends DrawableWrapper {

    public AnimDrawable(Resources resources, int id) throws IOException {
        super(decode(ImageDecoder.createSource(resources, id)));
    }

    public AnimDrawable(ContentResolver resolver, Uri uri) throws IOException {
        super(decode(ImageDecoder.createSource(resolver, uri)));
    }

    private static Drawable decode(ImageDecoder.Source source) throws IOException {
        Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(source);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        return drawable;
    }
}
