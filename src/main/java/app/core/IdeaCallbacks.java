package app.core;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The fonts that the app has installed, by their id (the digest of the font file).
 */
public class IdeaCallbacks {
    public static final String KEY_FONT = "installed_font_";
    public static final IdeaCallbacks instance = new IdeaCallbacks();

    public static IdeaCallbacks getInstance() {
        return instance;
    }

    public boolean containsFont(String fontId) {
        return SPHelper.getInstance().getString(KEY_FONT + fontId, null) != null;
    }

    /**
     * Stores the font's file and format (0 TrueType, 1 the serif set) under its id.
     */
    public void addFont(String fontId, String path, int formatType) {
        SPHelper.getInstance().setString(KEY_FONT + fontId, formatType + ":" + path);
    }
}
