package app.download.engine;

import app.download2.TargetNameResolver;

/**
 * A download's id from its url and folder: the same pair always gives the same id, never 0.
 */
public class DefaultConnectionSwitcher implements TargetNameResolver {
    @Override
    public int compareNames(String url, String savePath) {
        int id = (String.valueOf(url) + "#" + String.valueOf(savePath)).hashCode();
        return id == 0 ? 1 : id;
    }
}
