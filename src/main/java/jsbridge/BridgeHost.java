package jsbridge;

/**
 * Hands a call's result back to the page that made it.
 */
public interface BridgeHost {
    void dispatchResult(String result, CallMessage call);
}
