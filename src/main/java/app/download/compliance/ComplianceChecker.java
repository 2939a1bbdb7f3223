package app.download.compliance;

import app.ad.AdModel;
import app.compliance.ComplianceManager;
import app.download.ui.TaskParams;

/**
 * The compliance step of an ad's download click: an ad with an id takes it, and the click goes to
 * the app info dialog (ComplianceManager), which starts the download only if the user asks.
 */
public class ComplianceChecker {
    private static final ComplianceChecker INSTANCE = new ComplianceChecker();

    public static ComplianceChecker getInstance() {
        return INSTANCE;
    }

    public boolean isAllowed(AdModel model) {
        return model.isAd() && model.getId() > 0;
    }

    /** True when the dialog took the click. */
    public boolean isAllowedFor(TaskParams params) {
        return ComplianceManager.getInstance().show(params);
    }
}
