package com.jaltatia.tpplc;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tpplc.core2.Device;

import com.jaltatia.standin.StandInDevice;
import com.jaltatia.standin.StandInFirmwareServer;
import com.jaltatia.tddp.TddpDiscovery;
import com.jaltatia.tpplc.core.AppConfigManager;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.ListenerRegistry;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.db.NetPasswordStore;
import com.jaltatia.tpplc.db.SettingsStore;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.SecurePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's tests: the stand-in device running, Wi-Fi connected to it, discovery pointed at it, the
 * launcher intent, and helpers to wait for the app's background threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected Context context;
	protected StandInDevice device;
	protected StandInFirmwareServer firmwareServer;
	/**
	 * Every controller registered by open, in order; index 0 is the screen from the first launch.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpHost() throws Exception {
		context = RuntimeEnvironment.getApplication();
		device = new StandInDevice().start();
		firmwareServer = new StandInFirmwareServer().start();
		// discovery_host, discovery_port and http_port are the keys TddpDiscovery.scan reads.
		// commit writes synchronously, so the values are in place before the app starts.
		context.getSharedPreferences("tpPLC", Context.MODE_PRIVATE).edit().putString("firmware_list_url", firmwareServer.listUrl())
				.putString("discovery_host", "127.0.0.1").putString("discovery_port", "" + device.udpPort())
				.putString("http_port", "" + device.httpPort()).commit();
		setWifi(true, device.apMac);
	}

	@After
	public void stopStandIns() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		device.stop();
		firmwareServer.stop();
		HyFiNetwork.getInstance().clearAll();
		ListenerRegistry.getInstance().getFirmwareList().clear();
		// Cleared so the next test's discovery does not find the flag still set.
		TddpDiscovery.setRunning(false);
		// one process per test: the next test's application makes its own config (and discovery settings)
		for (Class<?> holder : new Class<?>[] {AppConfigManager.class, AccountStore.class, SettingsStore.class,
				NetPasswordStore.class, SecurePrefs.class, PlcDataCenter.class}) {
			// Drops each listed holder's static instance; after the loop, SettingsStore's static
			// cache map is emptied.
			ReflectionHelpers.setStaticField(holder, "instance", null);
		}
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(SettingsStore.class, "cache")).clear();
	}

	/** Reports Wi-Fi connected (or not) to the access point bssid ("-" separated). */
	public static void setWifi(boolean connected, String bssid) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Disconnected means no active network at all, yet the Wi-Fi connection info below is
		// still set.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// NetworkUtil.getBssid turns ':' back into '-', so "aa-bb-cc-dd-ee-ff" round-trips
		// unchanged.
		shadowOf(info).setBSSID(bssid.replace('-', ':'));
		shadowOf(info).setSSID("stand-in");
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Opens the app as the launcher does. */
	protected ActivityController<MainActivity2> launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start and resume and makes the screen visible before returning.
		return open(Robolectric.buildActivity(MainActivity2.class, intent).setup());
	}

	/** The app's main screen goes to the background, as when a screen opens over it (its scans stop). */
	protected void leaveMain() {
		// Assumes the first controller in opened came from launch.
		opened.get(0).pause().stop();
	}

	/** Keeps controller so that the test's end closes its screen (its timers stop). */
	protected <T extends ActivityController<?>> T open(T controller) {
		opened.add(controller);
		return controller;
	}

	/** Runs the main looper until condition holds, for at most seconds. */
	public static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Each round advances the main looper by 50 ms of simulated time, then sleeps 50 ms of
			// real time so the app's background threads can progress. The deadline is counted in
			// real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last check after the deadline, so a condition that became true at the very end still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The text of every shown TextView under view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// An invisible view hides its whole subtree. The walk is depth first, parents before
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Set by tap and read by detail.
	 */
	protected MainActivity2 main;

	/** The screen that activity starts next, waited for. */
	static Intent next(Activity activity) {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda store the intent. getNextStartedActivity consumes
		// each started intent, so each one is returned once.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 20);
		return started[0];
	}

	/** Logs in with a saved login (as after a first login) and opens the detail page of the device of that model. */
	DeviceDetailActivity detail(String model) {
		tap(model);
		Intent intent = next(main);
		assertEquals(DeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Registered through open, so the end of the test destroys it too.
		return open(Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup()).get();
	}

	/** Opens the app with a saved login for the extender and taps the device of that model. */
	void tap(String model) {
		AccountStore.Credentials login = new AccountStore.Credentials();
		login.username = device.username;
		login.password = device.adminPassword;
		AccountStore.getInstance(context).saveCredentials(device.apMac, login);
		main = launch().get();
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.device_list);
		// Waits for three rows and for pull-to-refresh to be back at rest, so the list is not
		// refreshed under the click.
		waitFor(() -> DevicesTest.rows(main).size() == 3 && ptr.getState() == PullToRefreshBase.State.RESET, 20);
		ListView list = ptr.getRefreshableView();
		int row = 0;
		// Header rows are skipped. The last row whose texts contain model wins, and with no match
		// row stays 0.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Device
					&& texts(list.getAdapter().getView(i, null, list)).contains(model)) {
				row = i;
			}
		}
		list.performItemClick(null, row, 0);
	}

	/** Confirms the dialog that the tap on view opened. */
	static void confirm(Activity screen, int panel) {
		screen.findViewById(panel).performClick();
		// The latest dialog is the one the panel click opened, and its confirm button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
	}

}
