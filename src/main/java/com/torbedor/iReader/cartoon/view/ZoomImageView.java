package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

/** An image view that gives back the bitmap it shows. */
public class ZoomImageView extends ImageView {
    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image at {@code path}: the decoded one in the image cache, else the file's. */
    public void setImageSource(String path) {
        Bitmap bitmap = VolleyLoader.getInstance().getImageLoader().getImageCache().get(path);
        if (bitmap == null && FILE.isExist(path)) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }
}
