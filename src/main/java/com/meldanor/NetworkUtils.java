/*
 * Detects Wi-Fi by scanning the device's network interfaces for one whose name starts with wlan
 * and which is up.
 */
package com.meldanor;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils
{
	/**
	 * True when a Wi-Fi (wlan) interface is up.
	 */
	public static boolean isWifiConnected()
	{
		// A SocketException from listing or checking the interfaces is swallowed and reported as
		// no Wi-Fi.
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface networkInterface : Collections.list(interfaces)) {
					if (networkInterface.getName().startsWith("wlan") && networkInterface.isUp()) {
						return true;
					}
				}
			}
		} catch (SocketException exc) {
		}
		return false;
	}
}
