/*
 * A scan sends the request once and collects replies until the two-second window closes. Each
 * reply that parses becomes a HyFiDevice addressed at the reply's sender. start wraps that scan
 * and reports to the listener on the calling thread. The target host and the ports come from
 * TddpManager, so the broadcast defaults apply until its init has run. The static running flag is
 * only stored and read here.
 */
package com.jaltatia.tddp;

import android.content.Context;
import android.os.Message;

import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.StaticHandler.MessageListener;
import com.jaltatia.tpplc.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the devices on the local network: one datagram to the discovery address, then every
 * reply within the scan window is a device's JSON, its address being the reply's source. The
 * listener gets what=1 with the List of HyFiDevice found, then what=0xffff; what=4 if the scan
 * fails.
 */
public class TddpDiscovery {
	private static final String TAG = "TddpDiscovery";
	private static final byte[] REQUEST = "{\"method\":\"discover\"}".getBytes();
	private static final int SCAN_MS = 2000;
	/**
	 * volatile, so a value set on one thread is seen by the others; scan and start never change
	 * it.
	 */
	private static volatile boolean running;

	private MessageListener listener;

	/**
	 * The context is not used.
	 */
	public TddpDiscovery(Context context) {
	}

	public static boolean isRunning() {
		return running;
	}

	public static void setRunning(boolean isRunning) {
		running = isRunning;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Scans, blocking until the scan window ends.
	 */
	public void start() {
		try {
			List<HyFiDevice> devices = scan();
			// The list, which may be empty, goes first and the end marker after it, so a listener
			// can take 0xffff as the end of the scan.
			send(1, devices);
			send(0xffff, null);
		} catch (IOException e) {
			Logger.error(TAG, "discovery failed: " + e);
			send(4, null);
		}
	}

	List<HyFiDevice> scan() throws IOException {
		TddpManager settings = TddpManager.getInstance();
		InetAddress target = InetAddress.getByName(settings.getSetting("discovery_host", "255.255.255.255"));
		// A port that is not a number throws NumberFormatException. That is not an IOException, so
		// it passes through start uncaught.
		int port = Integer.parseInt(settings.getSetting("discovery_port", "1040"));
		String httpPort = settings.getSetting("http_port", "80");
		List<HyFiDevice> devices = new ArrayList<HyFiDevice>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(REQUEST, REQUEST.length, target, port));
			long end = System.currentTimeMillis() + SCAN_MS;
			byte[] buf = new byte[4096];
			// left is recomputed after each reply, so the loop as a whole never waits longer than
			// SCAN_MS; a reply at 1500 ms leaves a 500 ms timeout. The left > 0 test matters
			// because setSoTimeout(0) would wait forever.
			for (long left = SCAN_MS; left > 0; left = end - System.currentTimeMillis()) {
				socket.setSoTimeout((int) left);
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				// buf is reused for every reply, so the bytes are copied out before parsing. A
				// reply longer than 4096 bytes arrives truncated.
				byte[] data = new byte[reply.getLength()];
				System.arraycopy(buf, 0, data, 0, data.length);
				HyFiDevice device = HyFiDevice.fromJson(data);
				// Replies that fromJson rejects are skipped. Every accepted reply is added, so a
				// device that answers twice is listed twice.
				if (device != null) {
					String ip = reply.getAddress().getHostAddress();
					device.setIp("80".equals(httpPort) ? ip : ip + ":" + httpPort);
					devices.add(device);
				}
			}
		}
		return devices;
	}

	private void send(int what, Object obj) {
		// Without a listener the results are dropped. The listener is called directly, not through
		// a Handler.
		if (listener != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = obj;
			listener.onMessage(msg);
		}
	}
}
