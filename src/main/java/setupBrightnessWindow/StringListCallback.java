package setupBrightnessWindow;

import java.util.List;

/**
 * Takes a list of urls.
 */
public interface StringListCallback {
    void apply(List<String> urlList);
    boolean isAvailable();
}
