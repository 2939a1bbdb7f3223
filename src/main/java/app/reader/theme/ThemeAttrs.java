/*
 * Holds the namespace string and the attribute names for theme mode, dynamic dimension switching,
 * visibility and background.
 */
package app.reader.theme;

public class ThemeAttrs {

    public static final String NAMESPACE = "http://schemas.android.com/android/theme";

    //主题模式
    public static final String THEME_MODE = "themeMode";

    //是否开启动态适配
    public static final String ENABLE_DYNC_DIMEN = "enableDyncDimen";

    //动态显示字段
    public static final String DYNC_VISIBLE = "dyncVisible";

    //动态背景字段
    public static final String DYNC_BACKGROUND = "dyncBackground";
}
