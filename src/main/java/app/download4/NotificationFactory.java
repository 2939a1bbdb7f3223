/*
 * Makes a support-library NotificationCompat.Builder for a Context and channel id.
 */
package app.download4;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * create {@link NotificationCompat.Builder}
 */

public interface NotificationFactory {

    NotificationCompat.Builder createBuilder(Context context, String channelId);

}
