package event;

import android.content.Context;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Reports a user action to the app's analytics.
 */
public class EventReporter {

    public static void onEvent(Context context, String event, String value) {
        BEvent.event(event, value);
    }
}
