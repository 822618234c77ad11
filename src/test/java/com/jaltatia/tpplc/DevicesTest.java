/*
 * Checks the Devices list as the app builds it from discovery: the row order, rows leaving when a
 * device goes silent, the empty view and its link, adding an adapter by its password, and which
 * device counts as primary. rows() renders each Device item through the list's own adapter and
 * collects its texts, so assertions compare what a user sees. Other tests reuse rows() and
 * devicesTab() from here. The last two tests exercise sorting and the password field without the
 * list.
 */
package com.jaltatia.tpplc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tddp.TddpDiscovery;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.widget.CopyableEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicesTest extends AppTest {

	/** What the Devices tab's rows show. */
	static List<String> rows(android.app.Activity screen) {
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.device_list)).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items of other types are skipped; getView with a null convertView builds a fresh row
			// each time.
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
		// Optional.get throws NoSuchElementException when no DeviceFragment is attached.
		return (DeviceFragment) main.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DeviceFragment).findFirst().get();
	}

	@Test
	public void aDeviceThatStopsAnsweringLeavesTheListAndTheEmptyViewShows() {
		MainActivity2 main = launch().get();
		waitFor(() -> rows(main).size() == 3, 20);
		device.stop();
		// Lets the scan in progress end before asking for a new one, so the new scan runs after
		// the stop.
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
		// The connected BSSID is b's 5 GHz MAC in lower case, so the match must cover apmac_5g and
		// ignore case; b is second in the list, so order cannot decide it.
		setWifi(true, "50-c7-bf-00-00-b5");
		Message msg = Message.obtain();
		// The fragment is handed the list directly as message 1, which skips discovery.
		msg.what = 1;
		msg.obj = new ArrayList<HyFiDevice>(java.util.Arrays.asList(a, b));
		devicesTab(main).onMessage(msg);
		assertSame(b, HyFiNetwork.getInstance().getPrimaryDevice());
	}

	@Test
	public void theOlderDeviceScreenListsTheSameDevices() {
		DeviceActivity screen = open(Robolectric.buildActivity(DeviceActivity.class).setup()).get();
		waitFor(() -> rows(screen).size() == 3, 20);
		// Only the model of the first row is fixed, because the extender's name arrives with a
		// later scan.
		assertTrue(rows(screen).get(0).endsWith(", TL-WPA4220]"));
		assertEquals("[[Bedroom, TL-PA7017], [Office, TL-PA4010]]", rows(screen).subList(1, 3).toString());
	}

	@Test
	public void addAnAdapterByItsDevicePasswordAndItShowsInTheList() {
		main = launch().get();
		waitFor(() -> rows(main).size() == 3, 20);
		main.findViewById(R.id.device_add).performClick();
		Intent intent = next(main);
		AddDeviceActivity add = open(Robolectric.buildActivity(AddDeviceActivity.class, intent).setup()).get();
		EditText password = (EditText) add.findViewById(R.id.add_device_password);
		password.setText("ADPT-0000-0000");
		add.findViewById(R.id.comm_topbar_done).performClick();
		// The first password is refused with a toast; the second is accepted.
		waitFor(() -> add.getString(R.string.err_add_dev_fail).equals(ShadowToast.getTextOfLatestToast()), 20);
		password.setText("ADPT-EEEE-FFFF");
		add.findViewById(R.id.comm_topbar_done).performClick();
		waitFor(add::isFinishing, 20);
		waitFor(() -> !TddpDiscovery.isRunning(), 5);
		// Hands the add screen's result back to the main screen, which then lists a fourth device.
		shadowOf(main).receiveResult(intent, shadowOf(add).getResultCode(), null);
		waitFor(() -> rows(main).size() == 4, 20);
	}

	@Test
	public void theEmptyViewsLinkOpensTheCompatibleDevicesPage() {
		// With the device stopped before launch, nothing is found and the empty view shows.
		device.stop();
		main = launch().get();
		waitFor(() -> main.findViewById(R.id.device_empty_tip) != null && main.findViewById(R.id.device_empty_tip).isShown(), 20);
		TextView tip = (TextView) main.findViewById(R.id.device_empty_tip);
		Spanned text = (Spanned) tip.getText();
		// Clicks the first link in the tip's text.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tip);
		Intent page = next(main);
		WebviewActivity web = open(Robolectric.buildActivity(WebviewActivity.class, page).setup()).get();
		assertEquals(main.getString(R.string.no_device_tip_4), ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
		android.webkit.WebView view = (android.webkit.WebView) web.findViewById(R.id.content_wv);
		assertEquals("file:///android_asset/compatible_devices.html", shadowOf(view).getLastLoadedUrl());
		// A mail link passed to the page's client must leave the loaded page unchanged.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@vendor.example");
		assertEquals("file:///android_asset/compatible_devices.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void twoAdaptersOfOneNameAndSignalBothStayInTheSortedList() {
		List<Device> devices = new ArrayList<Device>();
		for (String mac : new String[] {"50-C7-BF-00-00-20", "50-C7-BF-00-00-30"}) {
			PlcDevice adapter = new PlcDevice("Den");
			adapter.setMac(mac);
			adapter.setSignal(300);
			devices.add(adapter);
		}
		// Two adapters equal in name and signal both survive sorting, in their input order.
		assertEquals(devices.toString(), HyFiNetwork.getInstance().sortDevices(context, devices).toString());
		// A HyFiDevice with no PLC MAC reports no match.
		assertFalse(new HyFiDevice().hasPlc("50-C7-BF-00-00-20"));
	}

	@Test
	public void thePasswordFieldPastesOnlyTextAndKeepsTheOtherMenuItems() {
		CopyableEditText field = new CopyableEditText(context, null);
		EditText[] parts = {new EditText(context), new EditText(context), new EditText(context), new EditText(context)};
		field.setPartViews(parts[0], parts[1], parts[2], parts[3]);
		field.setText("ADPT");
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A URI clip holds no plain text, so paste must put nothing in the first part.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("tel:123")));
		field.onTextContextMenuItem(android.R.id.paste);
		assertEquals("", parts[0].getText().toString());
		field.onTextContextMenuItem(android.R.id.selectAll);
		// Select all still works, selecting the four characters of ADPT.
		assertEquals(4, field.getSelectionEnd() - field.getSelectionStart());
	}
}
