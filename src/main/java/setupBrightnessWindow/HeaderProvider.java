package setupBrightnessWindow;

/**
 * Hands a list of urls to a callback.
 */
public interface HeaderProvider {
    boolean provide(StringListCallback callback);
}
