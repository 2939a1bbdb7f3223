package barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.torbedor.iReader.app.APP;

import java.io.IOException;

/**
 * Stand-in for the camera hardware behind the barcode scanner. No camera exists here, so this device
 * delivers no preview frames and has no torch or focus motor: it only keeps the state that the scan
 * screen drives (open, previewing, torch) and the framing square. onPreviewFrame is where a camera's
 * frame comes in; the frame then goes, once per request, to the handler that asked for it, as a
 * message (what, width, height, luminance bytes), which is the decoder's input.
 */
public class CameraManager {
    private static CameraManager cameraManager;

    private boolean open;
    private boolean previewing;
    private boolean torchOn;
    private Handler previewHandler;
    private int previewMessage;
    private Rect framingRect;

    public static synchronized CameraManager get() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
        previewing = false;
        torchOn = false;
        previewHandler = null;
    }

    public synchronized void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /** The next frame goes to this handler as message what; one frame per request. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (open && previewing) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    /** There is no focus motor; a focus request is left unanswered. */
    public synchronized void requestAutoFocus(Handler handler, int what) {
    }

    public synchronized void turnOnFlashLight() {
        torchOn = open;
    }

    public synchronized void turnOffFlashLight() {
        torchOn = false;
    }

    /** A camera's frame (Y plane first, as in NV21) for the pending request, if one is waiting. */
    public synchronized void onPreviewFrame(byte[] data, int width, int height) {
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, width, height, data).sendToTarget();
            previewHandler = null;
        }
    }

    /** The centred square on the screen where the code should be held: 5/8 of the shorter side. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = getScreenResolution();
            int side = Math.min(screen.x, screen.y) * 5 / 8;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    private Point getScreenResolution() {
        DisplayMetrics metrics = APP.getAppContext().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
