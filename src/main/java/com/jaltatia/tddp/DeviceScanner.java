/*
 * Runs a blocking discovery scan with no listener and narrows every I/O failure to
 * SocketException.
 */
package com.jaltatia.tddp;

import com.jaltatia.tpplc.core2.HyFiDevice;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;

/**
 * One scan, returning the devices found.
 */
public class DeviceScanner {

	public static List<HyFiDevice> probeDevices() throws SocketException {
		try {
			return new TddpDiscovery(null).scan();
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O failures, such as an unknown discovery host, are rethrown as
			// SocketException carrying their toString text.
			throw new SocketException(e.toString());
		}
	}
}
