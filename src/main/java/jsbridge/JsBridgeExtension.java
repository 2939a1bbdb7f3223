package jsbridge;

/**
 * Extra handling a bridge may be built with.
 */
public interface JsBridgeExtension {
}
