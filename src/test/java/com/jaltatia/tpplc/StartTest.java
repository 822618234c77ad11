/*
 * Checks the start screen MainActivity2: its two tabs, exit by a double Back press, the Wi-Fi-lost
 * dialog, the release of the connectivity receiver on destroy, and the reuse of a styled dialog
 * builder. Each test launches its own activity, and sleep() is used where real time has to pass.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.jaltatia.tpplc.util.ActivityStack;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

	@Test
	public void startsOnTwoTabsAndShowsSettings() {
		MainActivity2 main = launch().get();
		View tabs = main.findViewById(R.id.tabmain_indicator);
		assertEquals("[Devices, Settings]", texts(tabs).toString());
		// Tab 0, Devices, is current at start; after a tap on the second indicator the about panel
		// is waited for, since the Settings page appears after the click.
		assertEquals(0, main.getCurrentTabIndex());

		((android.view.ViewGroup) tabs).getChildAt(1).performClick();
		waitFor(() -> main.findViewById(R.id.setting_about_panel) != null && main.findViewById(R.id.setting_about_panel).isShown(), 5);
		assertEquals(1, main.getCurrentTabIndex());
		assertTrue(((android.view.ViewGroup) tabs).getChildAt(1).isSelected());
	}

	@Test
	public void doubleBackWithinTwoSecondsExits() {
		MainActivity2 main = launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertFalse(main.isFinishing());
		// a slower second press only warns again
		ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
		// Both the shadow clock (2500 ms) and real time (2100 ms) move past two seconds, so this
		// press counts as late whichever clock the app reads.
		sleep(2100);
		main.dispatchKeyEvent(back);
		assertFalse(main.isFinishing());
		// This third press follows the second at once, inside the two-second window, so it
		// finishes the activity.
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void wifiLostShowsDialogOffTheDevicesTab() {
		ActivityController<MainActivity2> controller = launch();
		MainActivity2 main = controller.get();
		main.sendBroadcast(new Intent("com.jaltatia.tpplc.ACTION_WIFI_DISCONNECTED"));
		waitFor(() -> true, 0);
		// On the Devices tab the broadcast must raise no dialog; only after selectTab(1) does the
		// same broadcast show one with a confirm button.
		assertNull(ShadowDialog.getLatestDialog());

		main.selectTab(1);
		main.sendBroadcast(new Intent("com.jaltatia.tpplc.ACTION_WIFI_DISCONNECTED"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn));
	}

	@Test
	public void theDevicesTabLetsGoOfItsConnectivityReceiverWhenTheScreenCloses() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
		// A freshly made PageHolderFragment holds no page 0.
		assertNull(new PageHolderFragment().getPage(0));
		controller.pause().stop().destroy();
		// After pause, stop and destroy, no receiver still registered with the application may
		// listen for CONNECTIVITY_ACTION.
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt is rethrown unchecked so that test methods need no throws clause for
			// it.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void oneDialogBuilderMakesASecondWorkingDialog() {
		MainActivity2 main = launch().get();
		StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(main).setMessage(R.string.err_wifi_not_connected);
		builder.create().show();
		// The same builder makes a second dialog while the first is still showing, and the
		// second's confirm button must still dismiss it.
		StyledAlertDialog second = builder.create();
		second.show();
		second.findViewById(R.id.alert_confirm_btn).performClick();
		assertFalse(second.isShowing());
	}
}
