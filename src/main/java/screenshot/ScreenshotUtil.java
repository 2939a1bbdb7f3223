/*
 * Draws a scrolling container's full content onto a white bitmap, then writes it as a PNG named
 * with the current time in milliseconds.
 */
package screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Screenshots of a page: a scrolling view drawn whole into a bitmap, saved as PNG in the app's
 * pictures folder.
 */
public class ScreenshotUtil {
    public static Bitmap captureView(ViewGroup scrollView) {
        // The children's heights are summed so the bitmap holds the whole scrolled content and not
        // only the visible part; for example, children of 800 and 1200 pixels give 2000.
        int height = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        // Each side is at least 1, since createBitmap rejects a zero width or height, as on a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, scrollView.getWidth()), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        scrollView.draw(canvas);
        return bitmap;
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, so the folder
        // falls back to internal storage.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "network_diagnose_" + System.currentTimeMillis() + ".png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
