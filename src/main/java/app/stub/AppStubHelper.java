/*
 * Empty placeholders: both methods ignore their arguments and do nothing.
 */
package app.stub;

import android.app.Application;

public class AppStubHelper 
{
	public static void init(Application application) {
	}
	
	public static void logEvent(String eventId, String param) {
	}
}
