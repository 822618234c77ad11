/*
 * Walks the extender's Wi-Fi screens, from its detail page down to the band, SSID, password,
 * security, guest timer and mesh screens, and checks the device's wifi JSON after each save. tap()
 * opens whatever screen a click starts, after asserting its class. Because each screen here is
 * built on its own, giveBack() must hand a finished child's result code and intent to its parent,
 * in the order the app would receive them. band() reads one band object from the device, for
 * example band("mainap", "5G").
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiTest extends AppTest {

	/** The Wi-Fi settings of the extender, opened from its detail page. */
	WifiSettingsActivity wifiSettings() {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		detail.findViewById(R.id.device_wifi_settings_panel).performClick();
		return open(Robolectric.buildActivity(WifiSettingsActivity.class, next(detail)).setup()).get();
	}

	/** Opens what a tap on panel of screen starts. */
	<T extends Activity> T tap(Activity screen, int panel, Class<T> type) {
		screen.findViewById(panel).performClick();
		Intent intent = next(screen);
		// The class check makes a wrong panel fail here with a clear message, not later on a
		// missing view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(Robolectric.buildActivity(type, intent).setup()).get();
	}

	/** Hands the result of the finished screen back to the screen that started it for requestCode. */
	static void giveBack(Activity to, Activity from, int requestCode) {
		// A copy of the child's own intent stands in for the intent that started it, and the
		// child's result code and result intent are delivered to the parent.
		Intent started = new Intent(from.getIntent());
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	JSONObject band(String network, String band) throws Exception {
		return device.wifi.getJSONObject(network).getJSONObject(band);
	}

	@Test
	public void theFiveGigNetworkGetsANewSsidAndPassword() throws Exception {
		device.meshEnabled = false;
		FrequencyActivity freq = tap(wifiSettings(), R.id.wifi_setting_main_5g_panel, FrequencyActivity.class);
		SSIDActivity ssid = tap(freq, R.id.freq_ssid_panel, SSIDActivity.class);
		((EditText) ssid.findViewById(R.id.ssid_edit)).setText("Attic-5G");
		ssid.findViewById(R.id.comm_topbar_done).performClick();
		// The SSID result and the password result are handed back one at a time, so the band
		// screen holds both before its Done is confirmed.
		giveBack(freq, ssid, 257);
		PasswordActivity pwd = tap(freq, R.id.freq_pwd_panel, PasswordActivity.class);
		((EditText) pwd.findViewById(R.id.pwd_simple_item_edit)).setText("attic-pass-5");
		pwd.findViewById(R.id.comm_topbar_done).performClick();
		giveBack(freq, pwd, 256);
		confirm(freq, R.id.comm_topbar_done);
		waitFor(() -> freq.getString(R.string.title_success).equals(ShadowToast.getTextOfLatestToast()), 20);
		assertEquals("Attic-5G", band("mainap", "5G").getString("ssid"));
		assertEquals("attic-pass-5", band("mainap", "5G").getString("pwd"));
		// The 2.4G SSID staying Home shows that the save changed only the 5G band.
		assertEquals("Home", band("mainap", "2.4G").getString("ssid"));
	}

	@Test
	public void theGuestNetworkGoesOnWithATwoHourAutoOff() throws Exception {
		WifiSettingsActivity settings = wifiSettings();
		// The guest timer row is disabled while both guest bands are off.
		assertFalse(settings.findViewById(R.id.wifi_setting_guest_time).isEnabled());
		FrequencyActivity freq = tap(settings, R.id.wifi_setting_guest_2g_panel, FrequencyActivity.class);
		((CheckBox) freq.findViewById(R.id.freq_status)).setChecked(true);
		confirm(freq, R.id.comm_topbar_done);
		waitFor(() -> freq.getString(R.string.title_success).equals(ShadowToast.getTextOfLatestToast()), 20);
		assertEquals(1, band("guestap", "2.4G").getInt("switch"));
		// Only the 2.4G guest band was switched on; the 5G guest band stays at 0.
		assertEquals(0, band("guestap", "5G").getInt("switch"));
		giveBack(settings, freq, 257);
		// Once the band screen's result reaches settings, the timer row becomes enabled; this is
		// waited for rather than asserted at once.
		waitFor(() -> settings.findViewById(R.id.wifi_setting_guest_time).isEnabled(), 20);
		GuestTimeActivity time = tap(settings, R.id.wifi_setting_guest_time, GuestTimeActivity.class);
		time.findViewById(R.id.guest_time_switch).performClick();
		time.findViewById(R.id.guest_time_panel).performClick();
		((WheelView) time.findViewById(R.id.guest_time_wheel)).setCurrentItem(2);
		// Wheel item 2 gives the two-hour delay: the device receives delaytime 120 with
		// autoshutoff enabled set to 1.
		time.findViewById(R.id.comm_topbar_done).performClick();
		waitFor(() -> device.wifi.optJSONObject("guestap").optJSONObject("autoshutoff").optInt("delaytime") == 120, 20);
		assertEquals(1, band("guestap", "autoshutoff").getInt("enabled"));
	}

	@Test
	public void oneMeshOffThenOn() {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		OneMeshActivity mesh = tap(detail, R.id.device_one_mesh_panel, OneMeshActivity.class);
		SlipButton on = (SlipButton) mesh.findViewById(R.id.sb_one_mesh);
		// The mesh switch starts on, and each change has to be confirmed in a dialog before the
		// device flag moves.
		assertTrue(on.isChecked());
		on.performClick();
		confirmLatest();
		waitFor(() -> !device.meshEnabled, 20);
		on.performClick();
		// Switching back on shows a dialog that names the main 5G SSID the device reports,
		// Home-5G.
		assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Home-5G"));
		confirmLatest();
		waitFor(() -> device.meshEnabled, 20);
	}

	static void confirmLatest() {
		// Confirms the dialog shown last; callers use it right after the click that opens one.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
	}

	@Test
	public void aPasswordNeedsEightValidCharacters() {
		// The screen is built straight from an intent that carries the band, the account and the
		// current password, without going through the settings screens.
		Intent intent = new Intent(context, PasswordActivity.class).putExtra("freq", "2.4g").putExtra("account", "main").putExtra("pwd", "homepass1");
		PasswordActivity pwd = open(Robolectric.buildActivity(PasswordActivity.class, intent).setup()).get();
		EditText field = (EditText) pwd.findViewById(R.id.pwd_simple_item_edit);
		field.setText("short7c");
		// Seven characters keep Done disabled, and eight enable it.
		assertFalse(pwd.findViewById(R.id.comm_topbar_done).isEnabled());
		field.setText("longer8c");
		assertTrue(pwd.findViewById(R.id.comm_topbar_done).isEnabled());
		// A non-ASCII character is refused: the text stays at the eight valid characters and a
		// toast explains why.
		field.append("\u00e9");
		assertEquals("longer8c", field.getText().toString());
		assertEquals(pwd.getString(R.string.msg_character_invalid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guestRowsAreOffWhileTheirMainBandIsOff() throws Exception {
		// The main 2.4G band is switched off on the device before the screen loads, so only the
		// 2.4G guest row is disabled.
		band("mainap", "2.4G").put("switch", 0);
		WifiSettingsActivity settings = wifiSettings();
		assertFalse(settings.findViewById(R.id.wifi_setting_guest_2g_panel).isEnabled());
		assertTrue(settings.findViewById(R.id.wifi_setting_guest_5g_panel).isEnabled());
	}

	@Test
	public void theSecurityScreenReturnsTheChosenType() {
		Intent intent = new Intent(context, SecurityActivity.class).putExtra("sectype", "wep");
		SecurityActivity security = open(Robolectric.buildActivity(SecurityActivity.class, intent).setup()).get();
		// The WEP value from the intent is preselected, and the WPA3 choice is hidden.
		assertTrue(((android.widget.RadioButton) security.findViewById(R.id.rb_wep)).isChecked());
		assertFalse(security.findViewById(R.id.rb_wpa3).isShown());
		security.findViewById(R.id.rb_wpa).performClick();
		security.findViewById(R.id.comm_topbar_back).performClick();
		// Leaving by Back still returns the choice: result code 256 with sectype psk for the WPA
		// row.
		assertEquals(256, shadowOf(security).getResultCode());
		assertEquals("psk", shadowOf(security).getResultIntent().getStringExtra("sectype"));
	}

	@Test
	public void theMeshSwitchReturnsWhenTheDeviceRefuses() {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		OneMeshActivity mesh = tap(detail, R.id.device_one_mesh_panel, OneMeshActivity.class);
		// The set operation is refused only after the screen has opened, so the initial read
		// succeeds; after the confirmation the switch must return to on and a failure toast must
		// show.
		device.refusing.add("systool.onemesh.set");
		SlipButton on = (SlipButton) mesh.findViewById(R.id.sb_one_mesh);
		on.performClick();
		confirmLatest();
		waitFor(on::isChecked, 20);
		assertEquals(mesh.getString(R.string.common_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGuestBandWithoutItsMainBand() throws Exception {
		device.wifi.getJSONObject("mainap").remove("5G");
		WifiSettingsActivity settings = wifiSettings();
		// With no main 5G band, the main 5G row is hidden and the guest 5G row is disabled.
		assertFalse(settings.findViewById(R.id.wifi_setting_main_5g_panel).isShown());
		assertFalse(settings.findViewById(R.id.wifi_setting_guest_5g_panel).isEnabled());
	}
}
