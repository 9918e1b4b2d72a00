/*
 * Stand-in for android.support.v4.content.LocalBroadcastManager: the support library is served only
 * from a registry these machines do not reach. Only the members this app calls. A broadcast goes to
 * each receiver registered here whose IntentFilter matches it, delivered on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** one instance for each application context */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A different application context replaces the instance and drops its registrations; the
		// support library keeps its first instance.
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.receiver == receiver) registration.dead = true;
			}
			registrations.removeIf(registration -> registration.dead);
		}
	}

	/** queue the intent for each matching receiver; returns false if none matches */
	public boolean sendBroadcast(Intent intent) {
		final List<Registration> matches = new ArrayList<>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
					matches.add(registration);
				}
			}
		}
		if (matches.isEmpty()) return false;
		mainHandler.post(() -> {
			for (Registration registration : matches) {
				if (!registration.dead) registration.receiver.onReceive(appContext, intent);
			}
		});
		return true;
	}
}
