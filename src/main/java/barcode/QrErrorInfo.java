package barcode;

/**
 * The server's message for an app QR code it can't serve.
 */
public class QrErrorInfo {
    public String message;
}
