/*
 * Base class for the app's activities. On create each activity gets a StaticHandler, which
 * delivers messages to onMessage, and is registered in the shared ActivityStack. On destroy it is
 * removed, and the app exits once the stack is empty. While resumed, it listens for the app's
 * Wi-Fi-disconnected broadcast and shows a single non-cancelable dialog that leads back to
 * MainActivity2. It can also make the Back key exit only on a second press within two seconds.
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.StaticHandler;
import com.jaltatia.tpplc.util.ActivityStack;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

public class BaseActivity extends Activity implements StaticHandler.MessageListener
{

	/**
	 * When true, dispatchKeyEvent takes over Back key-down events for press-twice-to-exit;
	 * subclasses turn it on through setExitOnBackEnabled.
	 */
	private boolean				exitOnBackEnabled	= false;

	/**
	 * Window, in milliseconds, within which a second Back press exits instead of showing the toast
	 * again.
	 */
	private final long			backExitIntervalMs	= 2000;

	/**
	 * Time of the Back press that last showed the exit toast; starting at 0 makes the first press
	 * always show the toast, since the current time minus 0 far exceeds 2000.
	 */
	private long				lastBackPressTime	= 0;

	private WifiDisconnectReceiver wifiReceiver = null;
	private IntentFilter wifiFilter;

	/**
	 * Non-null only while a disconnect dialog exists; the dismiss listener resets it, so at most
	 * one dialog is shown at a time.
	 */
	private StyledAlertDialog disconnectDialog = null;

	/**
	 * Created in onCreate, so it is null before then; subclasses post results from worker threads
	 * through it to reach onMessage.
	 */
	protected StaticHandler messageHandler;

	public void setExitOnBackEnabled(boolean enabled)
	{
		exitOnBackEnabled = enabled;
	}

	/**
	 * The new screen slides in from the right while this one slides out to the left.
	 */
	public void startActivityWithAnim(Intent intent)
	{
		startActivity(intent);
		overridePendingTransition(R.anim.translate_between_interface_right_in,R.anim.translate_between_interface_left_out);
	}

	@Override
	public void finish()
	{
		// Done before super.finish while the focused view, whose window token hideKeyboard needs,
		// still belongs to this window.
		hideKeyboard();
		super.finish();

		// messageHandler is null only if finish runs before onCreate.
		if (messageHandler != null)
		{
			messageHandler.stop();
		}
		// Reverse of the opening animation: the returning screen enters from the left.
		overridePendingTransition(R.anim.translate_between_interface_left_in,R.anim.translate_between_interface_right_out);
	}

	/**
	 * Finishes with the forward animation, and unlike finish neither hides the keyboard nor stops
	 * the handler.
	 */
	protected void finishWithAnim()
	{
		super.finish();
		overridePendingTransition(R.anim.translate_between_interface_right_in,R.anim.translate_between_interface_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The handler is built before subclasses run their own onCreate code, which may post to
		// it.
		messageHandler = new StaticHandler(this);
		ActivityStack.getInstance().register(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		messageHandler.stop();
		messageHandler.destroyed = true;
		if (disconnectDialog != null)
		{
			disconnectDialog.dismiss();
		}

		ActivityStack.getInstance().unregister(this);

		// Destroying the last registered activity shuts the whole application down through
		// AppContext.exit.
		if (ActivityStack.getInstance().size() == 0)
		{
			Logger.error("BaseActivity", "-------------Kill Application------------");
			AppContext.exit();
		}
		else
		{
			Logger.verbose("BaseActivity", "ActivityUtil has still +"+ ActivityStack.getInstance().size() + " activity");
		}
	}

	/**
	 * Returns true only when the input method is active and some view has focus, using that view's
	 * window token to hide the soft keyboard.
	 */
	public boolean hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentView = getCurrentFocus();
		if (imm.isActive() && (currentView != null))
		{
			imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The action-bar home button closes this screen, and the item is still passed on to
			// super.
			case android.R.id.home:
				hideKeyboard();
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeyboard();
		// The receiver lives only between onResume and onPause, so only the foreground activity
		// reacts to a disconnect.
		unregisterWifiReceiver();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerWifiReceiver();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void openMainActivity(boolean isRefreshDeviceList)
	{
		Intent intent = new Intent(this, MainActivity2.class);
		intent.putExtra("MAIN_ACTIVITY_TAB_INDEX", 0);
		intent.putExtra("IS_REFRESH_DEVICE_LIST", isRefreshDeviceList);
		startActivityWithAnim(intent);
	}

	public void openMainActivityReverse(boolean isRefreshDeviceList)
	{
		Intent intent = new Intent(this, MainActivity2.class);
		intent.putExtra("MAIN_ACTIVITY_TAB_INDEX", 0);
		intent.putExtra("IS_REFRESH_DEVICE_LIST", isRefreshDeviceList);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_between_interface_left_in,R.anim.translate_between_interface_right_out);
	}

	public void openWifiSettings()
	{
		Intent sysIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		sysIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityWithAnim(sysIntent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Example: a press at time 10000 shows the toast and records 10000; a press at 11500 gives
		// 1500 < 2000, so every stacked activity finishes; a press at 12500 instead gives 2500 and
		// only shows the toast again. Only key-down is consumed here; key-up falls through to
		// super.
		if (exitOnBackEnabled && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			long now = System.currentTimeMillis();

			if ((now - lastBackPressTime) >= backExitIntervalMs)
			{
				ToastUtil.showToastWithDuration(this, getString(R.string.exit_confirm), Toast.LENGTH_SHORT);
				lastBackPressTime = now;
			}
			else
			{
				ActivityStack.getInstance().finishAll();
				AppContext.instance.markExiting();
			}

			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Does nothing by default; subclasses override it to handle what their worker threads post.
	 */
	@Override
	public void onMessage(Message msg)
	{
	}

	public void returnToMain()
	{
		openMainActivity(false);
	}

	private void registerWifiReceiver() {
		// Drops any existing receiver first, so repeated resumes never leave two registered; the
		// filter is built once and reused.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}

		if (wifiFilter == null) {
			wifiFilter = new IntentFilter("com.jaltatia.tpplc.ACTION_WIFI_DISCONNECTED");
		}

		wifiReceiver = new WifiDisconnectReceiver();
		registerReceiver(wifiReceiver, wifiFilter);
	}



	private void unregisterWifiReceiver() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	private class WifiDisconnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}


			// On MainActivity2 at tab 0 the disconnect broadcast is ignored and no dialog appears.
			if (BaseActivity.this instanceof MainActivity2) {
				int tab = ((MainActivity2) BaseActivity.this).getCurrentTabIndex();
				if (tab == 0) {
					return;
				}
			}

			if (intent.getAction().equals("com.jaltatia.tpplc.ACTION_WIFI_DISCONNECTED")) {
				showDisconnectedDialog();
			}
		}

	}

	protected void showDisconnectedDialog() {
		// A second broadcast while the dialog is up does nothing. OK returns to MainActivity2
		// without a refresh and dismisses, and the dismiss listener clears the field so a later
		// broadcast can build a new dialog.
		if (disconnectDialog == null) {
			StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(this);
			builder.setMessage(R.string.err_wifi_not_connected)
					.setPositiveButton(R.color.comm_blue, R.string.title_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							returnToMain();
							dialog.dismiss();
						}

					});

			disconnectDialog = builder.create();
			disconnectDialog.setCancelable(false);
			disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					disconnectDialog = null;
				}
			});

			disconnectDialog.show();
		}
	}
}
