/*
 * Reports a view's scroll as one of the direction constants plus a distance.
 */
package app.bookshelf;

import android.view.View;

public interface ViewScrollListener
{
    int DIRECTION_UP = 0;
    int DIRECTION_DOWN = 1;

    void onScrolled(View view, int direction, int distance);
}
