// Stand-in for the Facebook SDK's com.facebook.AppEventsLogger (the SDK is not served here). The
// real class reports app activations to Facebook's analytics service; the app does not depend on
// that report, so this stand-in sends nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * Would report that the app was activated under the given Facebook application id; here it
	 * records nothing.
	 */
	public static void activateApp(Context context, String applicationId) {
	}
}
