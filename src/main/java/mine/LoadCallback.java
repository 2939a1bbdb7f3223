package mine;

import android.os.Bundle;

/**
 * Told when a load of the Mine page starts and how it ended.
 */
public interface LoadCallback {
    void onStart();

    void onResult(boolean state, Bundle bundle);
}
