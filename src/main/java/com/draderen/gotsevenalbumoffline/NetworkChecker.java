package com.draderen.gotsevenalbumoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether this device has a network to download from */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/** true when a network interface other than the loopback is up */
	public static boolean isAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// One up, non-loopback interface is enough; whether any server can be reached is
				// not checked.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// An error while listing the interfaces also counts as no network.
		return false;
	}
}
