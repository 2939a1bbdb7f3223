package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.barcode.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import app.readtime.ReadTimeDbAdapter;
import barcode.CameraManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen (LaunchRouter starts it for request 32768): a camera frame showing a QR code is
 * decoded by the screen's decoder thread, and plain text goes to the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final AppHost host = new AppHost();

    /** The luminance plane of a camera frame showing the QR code of text. */
    private static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void qrTextFromTheCameraShowsOnTheResultScreen() throws Exception {
        Activity capture = host.start(new Intent(host.app, CaptureActivity.class));
        // The system gives the preview its surface; the screen then asks for the camera.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
        }
        host.run(300);

        CameraManager.get().onPreviewFrame(qrFrame("Chapter 3 starts on page 41", 300), 300, 300);
        for (int i = 0; i < 50 && !(host.current() instanceof ResultActivity); i++) {
            host.run(200);
        }

        assertTrue(host.current() instanceof ResultActivity);
        assertTrue(host.texts().contains("Chapter 3 starts on page 41"));
        assertEquals("the scan feature is counted", 1 << 6, ReadTimeDbAdapter.getInstance().getFeatureTotals()[0]);
    }
}
