/*
 * Covers logging in to the extender from the Devices list: a wrong then right password, a saved
 * login, an encrypted device, and creating the password of a factory-default device along with its
 * rules. tapExtender waits for a settled list, taps its first row and returns the intent that tap
 * started; type fills the form from that intent and submits. The last two tests open LoginActivity
 * without an intent, reading the current device set in AppContext.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.HyFiDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	/** Opens the app, waits for the list and taps the extender: the screen that this opens. */
	Intent tapExtender(MainActivity2 main) {
		waitFor(() -> DevicesTest.rows(main).size() == 3, 20);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.device_list)).getRefreshableView();
		// The tap waits for the pull-to-refresh view to be back at RESET, its resting state.
		waitFor(() -> ((PullToRefreshListView) main.findViewById(R.id.device_list)).getState()
				== com.handmark.pulltorefresh.library.PullToRefreshBase.State.RESET, 10);
		// Position getHeaderViewsCount() is the first data row, the extender, since headers come
		// first.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// A one-element array lets the lambda store the intent it found.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 20);
		return started[0];
	}

	LoginActivity type(Intent intent, String password) {
		LoginActivity login = open(Robolectric.buildActivity(LoginActivity.class, intent).setup()).get();
		((EditText) login.findViewById(R.id.login_username)).setText(device.username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void wrongThenRightPasswordOpensTheDetailPageThenTheSavedLoginDoes() {
		MainActivity2 main = launch().get();
		Intent intent = tapExtender(main);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = type(intent, "wrong");
		// A wrong password ends in the authentication error toast, and the same screen then
		// retries.
		waitFor(() -> main.getString(R.string.err_auth_fail).equals(ShadowToast.getTextOfLatestToast()), 20);
		((EditText) login.findViewById(R.id.login_password)).setText(device.adminPassword);
		login.findViewById(R.id.login_btn).performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null, 20);
		assertEquals(DeviceDetailActivity.class.getName(), started[0].getComponent().getClassName());
		// A second tap skips the login screen, because the password was saved.
		assertEquals(DeviceDetailActivity.class.getName(), tapExtender(main).getComponent().getClassName());
	}

	/** Waits for the screen that login opens: the detail page. */
	static void opensTheDetailPage(LoginActivity login) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null, 20);
		assertEquals(DeviceDetailActivity.class.getName(), started[0].getComponent().getClassName());
	}

	@Test
	public void anEncryptedDeviceLogsInThroughTheEnvelopeWithoutAUsername() {
		device.encrypted = true;
		MainActivity2 main = launch().get();
		LoginActivity login = type(tapExtender(main), device.adminPassword);
		// The username and password form is hidden for an encrypted device.
		assertFalse(login.findViewById(R.id.rl_login).isShown());
		opensTheDetailPage(login);
	}

	@Test
	public void aFactoryDefaultDeviceCreatesItsPasswordAndLogsIn() {
		device.factoryDefault = true;
		MainActivity2 main = launch().get();
		LoginActivity login = open(Robolectric.buildActivity(LoginActivity.class, tapExtender(main)).setup()).get();
		// A factory-default device shows the create-password field.
		assertTrue(login.findViewById(R.id.create_password).isShown());
		((EditText) login.findViewById(R.id.create_password)).setText("garden42");
		((EditText) login.findViewById(R.id.confirm_new_password)).setText("garden42");
		login.findViewById(R.id.create_btn).performClick();
		opensTheDetailPage(login);
		assertFalse(device.factoryDefault);
		// The app's request marks the password as set, and the device leaves factory default.
		assertTrue(device.requests.toString().contains("\"issetpwd\":1"));
	}

	@Test
	public void createPasswordRulesLengthKindsAndConfirmation() throws Exception {
		device.factoryDefault = true;
		((AppContext) context).setCurrentDevice(HyFiDevice.fromJson(device.describe().toString().getBytes()));
		LoginActivity login = open(Robolectric.buildActivity(LoginActivity.class).setup()).get();
		EditText create = (EditText) login.findViewById(R.id.create_password);
		EditText confirm = (EditText) login.findViewById(R.id.confirm_new_password);
		View button = login.findViewById(R.id.create_btn);
		TextView length = (TextView) login.findViewById(R.id.tv_psw_length_tips);
		TextView kinds = (TextView) login.findViewById(R.id.tv_psw_type_tips);
		int red = login.getResources().getColor(R.color.red);
		// Each is refused: 3 characters, letters only, and 33 characters.
		for (String tooShortOrOneKind : new String[] {"ab1", "abcdefgh", "a1" + "x".repeat(31)}) {
			create.setText(tooShortOrOneKind);
			assertFalse(tooShortOrOneKind, button.isEnabled());
		}
		create.setText("ab1");
		// Tips are coloured when the field loses focus, so the listener is called by hand.
		create.getOnFocusChangeListener().onFocusChange(create, false);
		// "ab1" fails only the length rule, so only the length tip turns red.
		assertEquals(red, length.getCurrentTextColor());
		assertNotEquals(red, kinds.getCurrentTextColor());
		create.setText("abcdefgh");
		create.getOnFocusChangeListener().onFocusChange(create, false);
		assertNotEquals(red, length.getCurrentTextColor());
		// "abcdefgh" fails only the mix of kinds.
		assertEquals(red, kinds.getCurrentTextColor());
		create.setText("garden42");
		confirm.setText("garden43");
		button.performClick();
		assertEquals(login.getString(R.string.setting_account_msg_psw_notmatch), ShadowToast.getTextOfLatestToast());
		// A mismatched confirmation shows a toast and sends nothing to the device.
		assertTrue(device.requests.isEmpty());
	}

	@Test
	public void theKeyboardTimerOfTheLoginFormNeedsNoWindowFocus() throws Exception {
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on other threads, such as the form's keyboard timer, which
		// would not otherwise fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		try {
			((AppContext) context).setCurrentDevice(HyFiDevice.fromJson(device.describe().toString().getBytes()));
			open(Robolectric.buildActivity(LoginActivity.class).setup());
			// Gives the timer time to fire.
			Thread.sleep(800);
		} finally {
			// Restores the handler so later tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(null, thrown[0]);
	}
}
