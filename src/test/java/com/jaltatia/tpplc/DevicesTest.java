package com.jaltatia.tpplc;

import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tddp.TddpDiscovery;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DevicesTest extends AppTest {

	/** What the Devices tab's rows show. */
	static List<String> rows(android.app.Activity screen) {
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.device_list)).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Device) {
				rows.add(texts(list.getAdapter().getView(i, null, list)).toString());
			}
		}
		return rows;
	}

	@Test
	public void listsTheExtenderThenItsAdapters() {
		MainActivity2 main = launch().get();
		// the extender's name comes with the device list, which the next scan shows
		waitFor(() -> rows(main).toString().contains("Living room"), 40);
		assertEquals("[[Living room, TL-WPA4220], [Bedroom, TL-PA7017], [Office, TL-PA4010]]", rows(main).toString());
	}

	static DeviceFragment devicesTab(MainActivity2 main) {
		return (DeviceFragment) main.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DeviceFragment).findFirst().get();
	}

	@Test
	public void aDeviceThatStopsAnsweringLeavesTheListAndTheEmptyViewShows() {
		MainActivity2 main = launch().get();
		waitFor(() -> rows(main).size() == 3, 20);
		device.stop();
		waitFor(() -> !TddpDiscovery.isRunning(), 5);
		devicesTab(main).refreshList();
		waitFor(() -> rows(main).isEmpty(), 20);
		TextView tip = (TextView) main.findViewById(R.id.device_empty_tip);
		waitFor(tip::isShown, 5);
		assertTrue(tip.getText().toString().contains(main.getString(R.string.no_device_tip_4)));
	}

	@Test
	public void thePrimaryDeviceIsTheOneOnTheConnectedBssid() {
		MainActivity2 main = launch().get();
		HyFiDevice a = HyFiDevice.fromJson("{\"apmac\":\"50-C7-BF-00-00-A1\",\"plcmac\":\"50-C7-BF-00-00-A2\"}".getBytes());
		HyFiDevice b = HyFiDevice.fromJson(("{\"apmac\":\"50-C7-BF-00-00-B1\",\"apmac_5g\":\"50-C7-BF-00-00-B5\","
				+ "\"plcmac\":\"50-C7-BF-00-00-B2\"}").getBytes());
		setWifi(true, "50-c7-bf-00-00-b5");
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = new ArrayList<HyFiDevice>(java.util.Arrays.asList(a, b));
		devicesTab(main).onMessage(msg);
		assertSame(b, HyFiNetwork.getInstance().getPrimaryDevice());
	}

	@Test
	public void theOlderDeviceScreenListsTheSameDevices() {
		DeviceActivity screen = open(Robolectric.buildActivity(DeviceActivity.class).setup()).get();
		waitFor(() -> rows(screen).size() == 3, 20);
		assertTrue(rows(screen).get(0).endsWith(", TL-WPA4220]"));
		assertEquals("[[Bedroom, TL-PA7017], [Office, TL-PA4010]]", rows(screen).subList(1, 3).toString());
	}
}
