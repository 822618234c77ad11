/*
 * Drives the device detail page and checks each action against the shared device object, whose
 * fields record what the app sent: LED switching, renaming, reset, removal and the data-rate view.
 * Tests act on a view by id, then wait for the field to change, because the requests finish off
 * the main thread. Changes that must also reach the Devices tab go through devicesTabRefresh.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.widget.SlipButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {
	@Test
	public void extenderLedOffThenOn() {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		SlipButton led = (SlipButton) detail.findViewById(R.id.device_led_switch);
		assertTrue(led.isChecked());
		led.performClick();
		// The LED starts on, so the first click must send 0 and the second must send 1.
		waitFor(() -> device.ledState == 0, 10);
		led.performClick();
		waitFor(() -> device.ledState == 1, 10);
	}

	@Test
	public void theLedSwitchFlipsBackWhenTheDeviceRefuses() {
		DeviceDetailActivity detail = detail("TL-PA4010");
		// The device rejects the request that sets adapter state, so the switch's change cannot be
		// applied.
		device.refusing.add("powerline.devicelist.set");
		SlipButton led = (SlipButton) detail.findViewById(R.id.device_led_switch);
		led.performClick();
		// The switch flips at once; once the refusal arrives it returns to checked, and the
		// adapter's stored ledstate stays 1.
		assertFalse(led.isChecked());
		waitFor(led::isChecked, 10);
		assertEquals(1, device.adapters.get("50-C7-BF-00-00-20").optInt("ledstate"));
	}

	@Test
	public void adapterLedOff() {
		DeviceDetailActivity detail = detail("TL-PA4010");
		detail.findViewById(R.id.device_led_switch).performClick();
		// Adapter LED state lives in the JSON kept per MAC in device.adapters, not in
		// device.ledState as it does for the extender.
		waitFor(() -> device.adapters.get("50-C7-BF-00-00-20").optInt("ledstate") == 0, 10);
	}

	@Test
	public void renameShowsOnTheDetailPageAndInTheList() {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		detail.findViewById(R.id.device_name_panel).performClick();
		NameActivity name = open(Robolectric.buildActivity(NameActivity.class, next(detail)).setup()).get();
		((EditText) name.findViewById(R.id.simple_item_edit)).setText("Hall");
		name.findViewById(R.id.comm_topbar_done).performClick();
		waitFor(name::isFinishing, 10);
		// A device with a PLC part is renamed under its PLC MAC; a device without one uses its AP
		// MAC, as the last tests show.
		assertEquals("Hall", device.names.get(device.plcMac));
		// Calling onResume by hand, as when the page comes back to the front, reloads the label.
		detail.onResume();
		assertEquals("Hall", ((TextView) detail.findViewById(R.id.device_name)).getText().toString());
		devicesTabRefresh();
		waitFor(() -> DevicesTest.rows(main).toString().contains("[Hall, TL-WPA4220]"), 20);
	}

	void devicesTabRefresh() {
		// Waits for the running discovery to end, so the refresh starts a new scan that sees the
		// change.
		waitFor(() -> !com.jaltatia.tddp.TddpDiscovery.isRunning(), 5);
		DevicesTest.devicesTab(main).refreshList();
	}

	/** Opens the detail page of model, confirms the action of panel and waits for the page to close with resultCode. */
	void confirmed(String model, int panel, int resultCode) {
		DeviceDetailActivity detail = detail(model);
		confirm(detail, panel);
		waitFor(detail::isFinishing, 10);
		assertEquals(resultCode, shadowOf(detail).getResultCode());
	}

	@Test
	public void resetTheExtender() {
		confirmed("TL-WPA4220", R.id.device_reset_panel, 34);
		assertEquals(1, device.wlanResets);
	}

	@Test
	public void resetAnAdapter() {
		confirmed("TL-PA7017", R.id.device_reset_panel, 34);
		// An adapter's reset is recorded by MAC on the PLC side, not counted as a WLAN reset.
		assertEquals("[50-C7-BF-00-00-30]", device.plcResets.toString());
	}

	@Test
	public void removeAnAdapterAndItLeavesTheList() {
		confirmed("TL-PA4010", R.id.device_remove_panel, 33);
		assertFalse(device.adapters.containsKey("50-C7-BF-00-00-20"));
		devicesTabRefresh();
		waitFor(() -> DevicesTest.rows(main).size() == 2, 20);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dataRateShowsTheHostAndEachAdapterWithItsRate() throws Exception {
		DeviceDetailActivity detail = detail("TL-WPA4220");
		detail.findViewById(R.id.device_data_rate_panel).performClick();
		Intent intent = next(detail);
		ApiResult result = (ApiResult) intent.getSerializableExtra("data_rate");
		// Serializes the result, which throws NotSerializableException if it or any device in it
		// cannot travel in an intent extra.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(result);
		List<String> rates = new ArrayList<String>();
		for (Device d : (List<Device>) result.getData()) {
			// The host row is the MAC alone; PLC rows add the signal, so the adapter ending -20
			// prints with 300.
			rates.add(d instanceof PlcDevice ? d.getMac() + " " + ((PlcDevice) d).getSignal() : d.getMac());
		}
		assertEquals("[50-C7-BF-00-00-01, 50-C7-BF-00-00-20 300, 50-C7-BF-00-00-30 600]", rates.toString());
		open(Robolectric.buildActivity(DataRateActivity.class, intent).setup());
	}

	/** A device on the stand-in without a PLC part: an extender not yet paired, or a plain network device. */
	void withoutPlc(NetworkDevice bare) {
		bare.setMac(device.apMac);
		// The address carries the port of the device's HTTP server.
		bare.setIp("127.0.0.1:" + device.httpPort());
		bare.setLedState(1);
		((AppContext) context).setCurrentDevice(bare);
	}

	@Test
	public void devicesWithoutAPlcPartShowTheirLedAndAreRenamed() {
		for (NetworkDevice bare : new NetworkDevice[] {new HyFiDevice(), new NetworkDevice()}) {
			withoutPlc(bare);
			// Built without an intent, the page reads the current device set by withoutPlc.
			DeviceDetailActivity detail = open(Robolectric.buildActivity(DeviceDetailActivity.class).setup()).get();
			assertTrue(((SlipButton) detail.findViewById(R.id.device_led_switch)).isChecked());
			NameActivity name = open(Robolectric.buildActivity(NameActivity.class).setup()).get();
			((EditText) name.findViewById(R.id.simple_item_edit)).setText("Loft" + bare.getClass().getSimpleName());
			name.findViewById(R.id.comm_topbar_done).performClick();
			waitFor(name::isFinishing, 10);
			assertEquals("Loft" + bare.getClass().getSimpleName(), device.names.get(device.apMac));
		}
	}

	@Test
	public void aSwitchWhoseListenerWasClearedCanStillBeDragged() {
		SlipButton button = new SlipButton(context, null);
		button.setOnCheckedChangeListener(null);
		button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Up 10 ms after down and 1000 pixels to the right: a drag across the switch, which must
		// turn it on even with no listener.
		button.onTouch(button, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1000, 0, 0));
		assertTrue(button.isChecked());
	}
}
