package noteutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmaps of notebook pages: picture turns, loading, fitting, and the page cache (a PNG per page
 * in the notebook's ".cache" folder); how pages show (fit to the screen's width).
 */
public class BitmapHelper {
    public static final int MODE_FIT_WIDTH = 1;
    public static final int MODE_FIT_SCREEN = 2;
    public static int displayMode = MODE_FIT_WIDTH;

    public static int getDisplayMode() {
        return displayMode;
    }

    /** A turn of 90 or -90 (270) degrees; any other is none, and the default when unknown. */
    public static int getRotation(int picOri, int defaultRotation) {
        switch ((picOri % 360 + 360) % 360) {
            case 90:
                return 90;
            case 270:
                return -90;
            case 0:
                return 0;
            default:
                return defaultRotation;
        }
    }

    public static Bitmap loadBitmap(String path) {
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Stretches the picture's bitmap over the page. */
    public static void adjustMatrix(NotePage.PicInfo info, int width, int height, int rotation, Matrix matrix) {
        matrix.setScale(width / (float) info.bitmap.getWidth(), height / (float) info.bitmap.getHeight());
    }

    public static String cachePath(String dir, String name) {
        return dir + "/.cache/" + name + ".png";
    }

    public static Bitmap getCachedBitmap(String dir, String name) {
        String path = cachePath(dir, name);
        return FILE.isExist(path) ? loadBitmap(path) : null;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
