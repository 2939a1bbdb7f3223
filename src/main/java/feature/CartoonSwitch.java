package feature;

import com.torbedor.iReader.DB.SPHelper;

/** The comic trial feature's server switch, as stored ("cartoon_trial_switch"); off unless set. */
public class CartoonSwitch {
    public static boolean isEnabled() {
        return SPHelper.getInstance().getBoolean("cartoon_trial_switch", false);
    }
}
