/*
 * An immutable pair of a decoded text and its ZXing BarcodeFormat, set in the constructor and read
 * through getters.
 */
package scan;

import com.google.zxing.BarcodeFormat;

/**
 * A decoded code: its text and its symbology.
 */
public class ScanResult {
    private final String text;
    private final BarcodeFormat barcodeFormat;

    public ScanResult(String text, BarcodeFormat barcodeFormat) {
        this.text = text;
        this.barcodeFormat = barcodeFormat;
    }

    public String getText() {
        return text;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
