package themeapply;

/**
 * Hears how applying a theme goes.
 */
public interface ThemeApplyListener {
    void onStart();

    void onSuccess();

    void onFail();
}
