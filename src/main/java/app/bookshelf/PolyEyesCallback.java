/*
 * Receives updated data together with the night-mode state and a bundle of parameters.
 */
package app.bookshelf;

import android.os.Bundle;

public interface PolyEyesCallback
{
    void updatePolyEyesData(boolean isNightMode, Bundle params);
}
