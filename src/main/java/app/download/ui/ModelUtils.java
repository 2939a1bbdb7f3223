package app.download.ui;

import app.ad.AdModel;
import scrollToNextPage.EditableModel;

/**
 * Model checks: an editable ad of download type 3 keeps type 3 in its action.
 */
public class ModelUtils {
    public static boolean needsStatusOverride(AdModel model) {
        return model instanceof EditableModel && model.getDownloadType() == 3;
    }
}
