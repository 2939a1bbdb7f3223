package barcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import app.scan.MultiBarcodeReader;
import scan.ScanResult;

/**
 * The scanner's decoder thread. Its handler takes camera frames (7005: width, height, luminance
 * bytes) and decodes them with zxing; a code found goes to the screen in front as 7003 with a
 * ScanResult, a frame without one as 7004, which asks for the next frame. A frame that gives no
 * single code is searched for several QR codes, and the first that decodes is taken. 7006 ends
 * the thread.
 */
public class DecodeThread extends Thread {
    public static final int MSG_DECODE = 7005;
    public static final int MSG_QUIT = 7006;
    public static final int MSG_SUCCEEDED = 7003;
    public static final int MSG_FAILED = 7004;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * Without formats it looks for product codes (EAN, UPC) and QR codes; characterSet, when
     * given, is the QR text's encoding.
     */
    public DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super("DecodeThread");
        setDaemon(true);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.QR_CODE));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    /** Waits until the thread's handler exists. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        ScanResult result = null;
        BinaryBitmap bitmap = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result single = reader.decodeWithState(bitmap);
            result = new ScanResult(single.getText(), single.getBarcodeFormat());
        } catch (ReaderException e) {
            result = decodeMultiQr(bitmap);
        } catch (RuntimeException e) {
            LOG.e(e);
        } finally {
            reader.reset();
        }
        Handler screen = APP.getCurrHandler();
        if (screen == null) {
            return;
        }
        if (result != null) {
            Message.obtain(screen, MSG_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(screen, MSG_FAILED).sendToTarget();
        }
    }

    /** The first of several QR codes in the frame that decodes, or null. */
    private ScanResult decodeMultiQr(BinaryBitmap bitmap) {
        try {
            for (DetectorResult found : new MultiBarcodeReader(bitmap.getBlackMatrix()).decodeMultiple(null)) {
                try {
                    return new ScanResult(new Decoder().decode(found.getBits()).getText(), BarcodeFormat.QR_CODE);
                } catch (ReaderException e) {
                    // try the next one
                }
            }
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return null;
    }
}
