/*
 * Loads animated drawables into ImageView instances and checks image formats by their leading
 * bytes. parseResourceIds calls getResourceId for src and background, and getResourceId applies
 * the drawable at once through setResource, so parsing attributes also sets the view's drawables.
 * The other helpers check headers or streams, open local files and compress byte arrays in memory.
 * Most report failure by returning false, 0 or null; isWebpStream can throw IOException.
 */
package animation.image;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import animation.drawable.AnimDrawable;

public class AnimUtils {
    public static final String TAG = "AnimUtils";

    public static final int DEFAULT_FPS = 24;

    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    public static final String ATTR_SRC = "src";
    public static final String ATTR_BACKGROUND = "background";

    public static final String TYPE_RAW = "raw";
    public static final String TYPE_MIPMAP = "mipmap";
    public static final String TYPE_DRAWABLE = "drawable";
    /**
     * Resource types getResourceId accepts; a reference to any other type is left alone and yields
     * 0.
     */
    public static final List<String> RESOURCE_TYPES = Arrays.asList(TYPE_RAW, TYPE_DRAWABLE, TYPE_MIPMAP);

    public static final int HEADER_SIZE = 12;
    public static final int GIF_HEADER_SIZE = 3;
    public static final byte BYTE_G = 71;
    public static final byte BYTE_I = 73;
    public static final byte BYTE_F = 70;
    public static final byte BYTE_R = 82;
    public static final byte BYTE_W = 87;
    public static final byte BYTE_E = 69;
    public static final byte BYTE_B = 66;
    public static final byte BYTE_P = 80;

    /**
     * Ids that could not be applied to the view; 0 means the attribute was absent, of another
     * resource type, or already applied.
     */
    public static class ResourceIds {
        public final int srcRes;
        public final int backgroundRes;

        public ResourceIds(int src, int background) {
            this.srcRes = src;
            this.backgroundRes = background;
        }
    }

    /**
     * Uses src to pick the target: image content when true, background when false. Returns false
     * when the view has no Resources or the AnimDrawable constructor throws IOException or
     * NotFoundException; other exceptions propagate.
     */
    public static boolean setResource(ImageView view, boolean src, int id) {
        Resources resources = view.getResources();
        if (resources == null) return false;

        boolean success = false;
        try {
            Log.e(TAG, "setResource: " );
            AnimDrawable drawable = new AnimDrawable(resources, id);
            if (src) {
                view.setImageDrawable(drawable);
            } else {
                // setBackground exists only from API 16, so older releases fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(drawable);
                } else {
                    view.setBackgroundDrawable(drawable);
                }
            }
            success = true;
        } catch (IOException | Resources.NotFoundException e) {
            success = false;
        }
        return success;
    }

    /**
     * Returns false for a null uri or when the drawable throws IOException while reading through
     * the content resolver; the view is then left unchanged.
     */
    public static boolean setImageUri(ImageView imageView, Uri uri) {
        boolean success = false;
        if (uri != null) {
            try {
                AnimDrawable drawable = new AnimDrawable(imageView.getContext().getContentResolver(), uri);
                imageView.setImageDrawable(drawable);
                success = true;

            } catch (IOException e) {
                success = false;
            }
        }

        return success;
    }

    public static int getResourceId(ImageView view, AttributeSet attributeSet, boolean src) {
        // getAttributeResourceValue falls back to 0 when the attribute is missing or is not a
        // resource reference.
        int resId = attributeSet.getAttributeResourceValue(ANDROID_NS, src ? ATTR_SRC : ATTR_BACKGROUND, 0);
        if (resId > 0) {
            String resType = view.getResources().getResourceTypeName(resId);
            if (RESOURCE_TYPES.contains(resType)) {
                // 设置成功返回0
                if (!setResource(view, src, resId)) {
                    // Only a supported type whose drawable failed to load reaches here, for
                    // example a raw resource whose AnimDrawable constructor throws.
                    return resId;
                }

            }
        }
        return 0;
    }

    public static ResourceIds parseResourceIds(ImageView view, AttributeSet attrs) {
        int srcId = 0;
        int backgroundId = 0;
        // In the layout editor preview both ids stay 0 and nothing is loaded.
        if (attrs != null && !view.isInEditMode()) {
            srcId = getResourceId(view, attrs, true);
            backgroundId = getResourceId(view, attrs, false);
        }
        return new ResourceIds(srcId, backgroundId);
    }

    public static boolean isWebpHeader(byte[] header) {
        if (header != null && header.length == HEADER_SIZE) {
            // Only the first four and last four of the twelve bytes are compared; bytes 4 to 7 are
            // ignored.
            return header[0] == BYTE_R && header[1] == BYTE_I && header[2] == BYTE_F &&
                    header[3] == BYTE_F && header[8] == BYTE_W && header[9] == BYTE_E &&
                    header[10] == BYTE_B && header[11] == BYTE_P;
        }
        return false;
    }

    public static boolean isGifHeader(byte[] header) {
        if (header != null && header.length == GIF_HEADER_SIZE) {
            return header[0] == BYTE_G && header[1] == BYTE_I && header[2] == BYTE_F;
        }
        return false;
    }

    public static boolean isWebpStream(final InputStream inputStream, boolean isIfClose) throws IOException {
        try {
            byte[] header = new byte[HEADER_SIZE];
            // mark and reset rewind the stream so decoding can still start at byte 0; this needs a
            // stream that supports mark.
            inputStream.mark(HEADER_SIZE);
            inputStream.read(header);
            inputStream.reset();
            return isWebpHeader(header);
        } finally {
            // Closes only when isIfClose is true, even if reading threw; close errors are printed
            // and ignored.
            if (isIfClose && inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, a path that is missing or not a regular file, or a
     * FileNotFoundException; otherwise the caller owns the stream and must close it.
     */
    public static InputStream openFile(String path) {
        InputStream inputStream;
        try {
            if (TextUtils.isEmpty(path)) return null;
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                inputStream = new FileInputStream(path);
            }else{
                inputStream = null;
            }
            return inputStream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static byte[] zipBytes(byte[] input) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(bos);

            // Writes the input as a single entry named "zip"; any exception, including one from a
            // null input, makes the result null.
            ZipEntry entry = new ZipEntry("zip");
            entry.setSize(input.length);
            zipOutputStream.putNextEntry(entry);
            zipOutputStream.write(input);
            zipOutputStream.closeEntry();

            // The ZIP stream is closed before toByteArray, so the returned bytes include what
            // close writes.
            zipOutputStream.close();

            result = bos.toByteArray();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] gzipBytes(byte[] input) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(input);
            // finish completes the gzip output before the bytes are taken; a failure returns null.
            gzip.finish();
            gzip.close();
            result = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
