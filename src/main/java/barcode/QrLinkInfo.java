package barcode;

/**
 * A link that an app QR code opens: openType "inside" in the app's web page, otherwise outside.
 */
public class QrLinkInfo {
    public String url;
    public String openType;
}
