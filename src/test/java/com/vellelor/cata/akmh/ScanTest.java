package com.vellelor.cata.akmh;


import android.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbedor.iReader.thirdplatform.barcode.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.readtime.ReadTimeDbAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen (LaunchRouter starts it for request 32768): a camera frame showing a QR code is
 * decoded by the screen's decoder thread, and plain text goes to the result screen; a web link asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final AppHost host = new AppHost();

    @Test
    public void qrTextFromTheCameraShowsOnTheResultScreen() throws Exception {
        // The system gives the preview its surface; the screen then asks for the camera.
        host.startScanner();

        AppHost.showCode(new QRCodeWriter().encode("Chapter 3 starts on page 41", BarcodeFormat.QR_CODE, 300, 300));
        for (int i = 0; i < 50 && !(host.current() instanceof ResultActivity); i++) {
            host.run(200);
        }

        assertTrue(host.current() instanceof ResultActivity);
        assertTrue(host.texts().contains("Chapter 3 starts on page 41"));
        assertEquals("the scan feature is counted", 1 << 6, ReadTimeDbAdapter.getInstance().getFeatureTotals()[0]);
    }

    /** A web link asks before it opens: OK is the button that opens it (no browser here: the screen says so), Cancel the other. */
    @Test
    public void aWebLinkAsksWithOkToOpenItAndCancel() throws Exception {
        host.startScanner();
        AppHost.showCode(new QRCodeWriter().encode("https://localhost/notes", BarcodeFormat.QR_CODE, 300, 300));
        for (int i = 0; i < 50 && host.dialog() == null; i++) {
            host.run(200);
        }

        AlertDialog dialog = (AlertDialog) host.dialog();
        assertEquals(host.app.getString(R.string.btn_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(host.app.getString(R.string.btn_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        host.tap(true);
        assertEquals(host.app.getString(R.string.barcode_no_browser_open), ShadowToast.getTextOfLatestToast());
    }
}
