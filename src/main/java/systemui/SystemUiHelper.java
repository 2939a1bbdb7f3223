package systemui;

import android.app.Activity;
import android.view.View;

/**
 * Sets up an activity's system bars: full screen behind them, or the plain layout.
 */
public class SystemUiHelper {

    public static void setup(Activity activity, boolean fullScreen) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(fullScreen
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
