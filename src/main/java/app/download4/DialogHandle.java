/*
 * Handle to a built dialog: show it or query visibility.
 */
package app.download4;

public interface DialogHandle {

    void show();

    boolean isShowing();
}
