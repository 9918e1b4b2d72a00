/*
 * Stand-in for android.support.v4.content.ContextCompat: the support library is served only from a
 * registry these machines do not reach. Only the member this app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {

	private ContextCompat() {
	}

	/** start a service that will call startForeground, on the API level that knows such services */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
