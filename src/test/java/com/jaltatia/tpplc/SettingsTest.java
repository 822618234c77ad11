/*
 * Exercises the Settings tab and the screens it leads to: network password, LEDs, About, the
 * not-connected dialog and the older settings screen. Most tests first call settingsTab(), which
 * launches the app, waits until three device rows are listed and then selects tab 1, because the
 * panels act on the device that was found. netPassword() relies on main having been set by that
 * call.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tpplc.db.NetPasswordStore;
import com.jaltatia.tpplc.net.HashUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	/** The app with the stand-in's devices found, on the Settings tab. */
	MainActivity2 settingsTab() {
		main = launch().get();
		// Waiting for all three rows means discovery has finished before any Settings panel is
		// tapped.
		waitFor(() -> DevicesTest.rows(main).size() == 3, 20);
		main.selectTab(1);
		return main;
	}

	SetNetPasswordActivity netPassword() {
		main.findViewById(R.id.setting_net_password_panel).performClick();
		return open(Robolectric.buildActivity(SetNetPasswordActivity.class, next(main)).setup()).get();
	}

	@Test
	public void setTheNetworkPasswordAndItShowsWhenOpenedAgain() {
		settingsTab();
		SetNetPasswordActivity screen = netPassword();
		EditText key = (EditText) screen.findViewById(R.id.net_key);
		// The field opens with the default password, the value the device holds before any change.
		assertEquals("HomePlugAV", key.getText().toString());
		key.setText("MyNet2026");
		screen.findViewById(R.id.comm_topbar_done).performClick();
		// The device update and the closing of the screen are awaited separately, and reopening
		// through netPassword() proves the new value is read back.
		waitFor(() -> "MyNet2026".equals(device.networkPassword), 20);
		waitFor(screen::isFinishing, 20);
		assertEquals("MyNet2026", ((EditText) netPassword().findViewById(R.id.net_key)).getText().toString());
		// the default stays known, so a device still on it is recognised
		assertEquals("HomePlugAV,MyNet2026", NetPasswordStore.getInstance(context).getStoredPasswords());
	}

	@Test
	public void allLedsOffThenOn() {
		settingsTab();
		main.findViewById(R.id.setting_led_panel).performClick();
		Intent intent = next(main);
		leaveMain();
		LedActivity leds = open(Robolectric.buildActivity(LedActivity.class, intent).setup()).get();
		ListView list = ((PullToRefreshListView) leds.findViewById(R.id.led_list)).getRefreshableView();
		// The pull-to-refresh header wraps the list adapter in a HeaderViewListAdapter, so the
		// count of 3 is taken from the wrapped adapter.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3, 20);
		leds.findViewById(R.id.led_button_all_off).performClick();
		// Both the device's own LED state and every adapter's ledstate must reach 0; switching
		// back on is given a longer limit of 30 seconds.
		waitFor(() -> device.ledState == 0 && device.adapters.values().stream().allMatch(a -> a.optInt("ledstate") == 0), 20);
		leds.findViewById(R.id.led_button_all_on).performClick();
		waitFor(() -> device.ledState == 1 && device.adapters.values().stream().allMatch(a -> a.optInt("ledstate") == 1), 30);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		settingsTab();
		main.findViewById(R.id.setting_about_panel).performClick();
		AboutActivity about = open(Robolectric.buildActivity(AboutActivity.class, next(main)).setup()).get();
		// The expected text comes from the installed package's versionName, so the test follows
		// version changes without edits.
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertTrue(texts(about.getWindow().getDecorView()).toString().contains(version));
	}

	@Test
	public void withoutADeviceTheNotConnectedDialogLeadsToTheDevicesTab() {
		// With the device stopped nothing is found, so the panel must start no activity and show
		// the not-connected dialog instead; its confirm button returns to tab 0, Devices.
		device.stop();
		main = launch().get();
		main.selectTab(1);
		main.findViewById(R.id.setting_net_password_panel).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.err_wifi_not_connected)));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
		assertEquals(0, main.getCurrentTabIndex());
	}

	@Test
	public void homePlugAvNetworkKeyOfTheDefaultPassword() {
		// The digest is upper-cased before the comparison, so the letter case that HashUtil writes
		// does not matter.
		assertEquals("50D3E4933F855B7040784DF815AA8DB7", HashUtil.sha256Hex("HomePlugAV").toUpperCase());
	}

	@Test
	public void theOlderSettingsScreenOpensTheNetworkPasswordOfTheFoundDevice() {
		settingsTab();
		// settingsTab() runs first so that a device is known; the older screen is then built with
		// no intent and must still start SetNetPasswordActivity.
		SettingActivity older = open(Robolectric.buildActivity(SettingActivity.class).setup()).get();
		older.findViewById(R.id.setting_net_password_panel).performClick();
		assertEquals(SetNetPasswordActivity.class.getName(), next(older).getComponent().getClassName());
	}

	@Test
	public void theLedScreenOfALoggedInAdapterSwitchesItsLed() {
		detail("TL-PA4010");
		// LedEditActivity gets no intent, so it has to work from the adapter that detail() opened;
		// the switch must set that adapter's ledstate to 0.
		LedEditActivity led = open(Robolectric.buildActivity(LedEditActivity.class).setup()).get();
		led.findViewById(R.id.device_led_switch).performClick();
		waitFor(() -> device.adapters.get("50-C7-BF-00-00-20").optInt("ledstate") == 0, 20);
	}
}
