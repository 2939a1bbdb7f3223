/*
 * Checked exception carrying an integer code; JsBridgeCore throws it with code -1 when a call's
 * permission check fails.
 */
package jsbridge;

/**
 * bridge exception.
 *
 */
public class BridgeException extends Exception {

    public int code;

    public BridgeException(int code) {
        this.code = code;
    }

    public BridgeException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
