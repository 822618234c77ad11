/*
 * Edits the powerline network password of the primary HyFi device. initData loads the stored
 * plain-text passwords and the device's key hash. initViews pre-fills the field with the stored
 * password whose sha256Hex matches that hash, or with the "Auto-Encrypted Name" placeholder. Done
 * sends the text to PlcDataCenter.setNetworkName with resultHandler. On a message with what 2 and
 * a successful result, the password is stored and its hash is set as the nmk of the primary device
 * and of every HyFiDevice in listDevices. passwordWatcher undoes input with invalid characters and
 * keeps Done enabled only for a changed password of at least four characters.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.db.NetPasswordStore;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.net.HashUtil;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.RandomStrings;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.util.Validator;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetNetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private View doneView;
	private View backView;
	private View genKeyView;
	private View facDefKeyView;
	private EditText passwordEdit;
	private CheckBox eyeCheck;

	private HyFiDevice deviceInfo;
	/**
	 * Stays empty when there is no primary device, so initViews then skips pre-filling.
	 */
	private String deviceKeyHash = "";
	private String originalPassword = "";
	private InputMethodManager inputMethodManager;
	private LoadingDialog loadingDialog;
	private NetPasswordStore passwordStore;
	private boolean initialized = true;

	@SuppressLint("DefaultLocale")
	private void initData() {
		passwordStore = NetPasswordStore.getInstance(this);
		passwordStore.loadPasswords();
		deviceInfo = HyFiNetwork.getInstance().getPrimaryDevice();
		if (deviceInfo != null) {
			// The uppercased key is later compared with equals against sha256Hex output in
			// findStoredPassword.
			deviceKeyHash = deviceInfo.getNmk().toUpperCase();
		}
	}

	private void saveNetPassword(String passwordHash) {
		HyFiNetwork api = HyFiNetwork.getInstance();
		// The primary device gets the new hash and is set back. Devices in the list that are not
		// HyFiDevice are left untouched.
		deviceInfo.setNmk(passwordHash);
		api.setPrimaryDevice(deviceInfo);
		List<Device> deviceList = api.listDevices(this);
		for (int i = 0, len = deviceList.size(); i < len; i++) {
			Device dev = deviceList.get(i);
			if (dev instanceof HyFiDevice) {
				HyFiDevice hydev = (HyFiDevice) dev;
				hydev.setNmk(passwordHash);
			}
		}
	}

	// finds the stored password whose hash matches the device's key hash
	private String findStoredPassword(String keyHash) {
		// Entries are split on commas and each one is hashed and compared in turn. The first match
		// wins, and an empty store or no match gives the placeholder.
		String passwordGlob = passwordStore.getStoredPasswords();
		if (StringUtils.isEmpty(passwordGlob)) {
			return "Auto-Encrypted Name";
		}
		String[] passwords = passwordGlob.split(",");
		for (String password : passwords) {
			String temp = HashUtil.sha256Hex(password);
			if (keyHash.equals(temp)) {
				return password;
			}
			// A hash shorter than 32 characters also counts when the device key starts with it, so
			// a shortened hash can still match.
			if (!StringUtils.isEmpty(temp) && temp.length() < 32
					&& keyHash.startsWith(temp)) {
				return password;
			}
		}
		return "Auto-Encrypted Name";
	}

	private void initViews() {
		backView = findViewById(R.id.comm_topbar_back);
		doneView = findViewById(R.id.comm_topbar_done);
		genKeyView = findViewById(R.id.net_gen_sec_key);
		facDefKeyView = findViewById(R.id.net_facdef_key);
		eyeCheck = findViewById(R.id.net_key_eye);
		passwordEdit = findViewById(R.id.net_key);

		backView.setOnClickListener(this);
		doneView.setOnClickListener(this);
		genKeyView.setOnClickListener(this);
		facDefKeyView.setOnClickListener(this);

		passwordEdit.addTextChangedListener(passwordWatcher);
		passwordEdit.requestFocus();
		passwordEdit
				.setTransformationMethod(new PasswordTransformationMethod());
		passwordEdit.setSelection(passwordEdit.getText().length());
		eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					passwordEdit
							.setTransformationMethod(new HideReturnsTransformationMethod());
				} else {
					passwordEdit
							.setTransformationMethod(new PasswordTransformationMethod());
				}

			}
		});
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				inputMethodManager = (InputMethodManager) passwordEdit
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(passwordEdit, 0);
				timer.cancel();

			}
		}, 300);

		// Starts the field masked. The check listener fires only if the box was checked before.
		eyeCheck.setChecked(false);
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		if (!StringUtils.isEmpty(deviceKeyHash)) {
			originalPassword = findStoredPassword(deviceKeyHash);
			// This fires passwordWatcher. The text equals originalPassword, so Done stays
			// disabled.
			passwordEdit.setText(originalPassword);
			if (originalPassword
					.equalsIgnoreCase("Auto-Encrypted Name")) {
				// The placeholder is shown unmasked so it reads as a label and not as a secret.
				eyeCheck.setChecked(true);
				passwordEdit
						.setTransformationMethod(new HideReturnsTransformationMethod());
			}
		}
		passwordEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// delete key clears the placeholder text at once
				if (KeyEvent.KEYCODE_DEL == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (passwordEdit.getText().toString()
								.equalsIgnoreCase("Auto-Encrypted Name")) {
							passwordEdit.setText("");
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	private void moveCursorToEnd() {
		Spannable text = passwordEdit.getText();
		Selection.setSelection(text, text.length());
	}

	private void applyPassword() {
		if (deviceInfo == null) {
			ToastUtil.showToastResLong(this, R.string.cannot_find_the_device);
			return;
		}
		// Sends the untrimmed text, although isSaveEnabled and the back check compare trimmed
		// text.
		String password = passwordEdit.getText().toString();
		loadingDialog.setMessage(R.string.title_waiting);
		// The dialog cannot be dismissed by the user; only resultHandler dismisses it, on any
		// message it receives.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		PlcDataCenter.getInstance().setNetworkName(this, resultHandler,
				deviceInfo, password);
	}

	/**
	 * Example: with originalPassword "abcd", the text " abcd " trims to "abcd" and gives false,
	 * "abc" gives false for being shorter than 4, and "abcde" gives true.
	 */
	private boolean isSaveEnabled() {
		String newPassword = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(newPassword)) {
			return false;
		}
		if (newPassword.length() < 4) {
			return false;
		}
		if (newPassword == null || !newPassword.equals(originalPassword)) {
			return true;
		} else {
			return false;
		}
	}

	private void showUnsavedDialog() {
		StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(this);
		// The button labelled cancel only closes the dialog, while "leave" closes the screen
		// without applying the change.
		builder.setMessage(R.string.alert_unsaved_changes)
				.setPositiveButton(R.color.dialog_blue_color,
						R.string.title_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.color.dialog_blue_color, R.string.leave,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						})
				.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comm_topbar_back:
			// Trimmed text is compared, so added surrounding spaces alone don't count as unsaved
			// changes.
			if (!passwordEdit.getText().toString().trim()
					.equals(originalPassword)) {
				showUnsavedDialog();
			} else {
				finish();
			}
			break;
		case R.id.comm_topbar_done:
			applyPassword();
			break;
		case R.id.net_gen_sec_key:
			// Generated and default passwords pass through passwordWatcher like typed text.
			passwordEdit.setText(RandomStrings.randomString());
			moveCursorToEnd();
			break;
		case R.id.net_facdef_key:
			passwordEdit.setText(RandomStrings.getDefaultNetworkPassword());
			moveCursorToEnd();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_password);
		initData();
		initViews();
	}

	/**
	 * Created in a field initializer on the main thread, so its callbacks run on the UI thread and
	 * may touch views.
	 */
	private Handler resultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is dismissed for every message, but only what 2 is acted on.
			loadingDialog.dismiss();
			ApiResult result = (ApiResult) msg.obj;
			switch (msg.what) {
			case 2:
				if (result.isSuccess()) {
					String password = passwordEdit.getText().toString();
					// The plain text is saved so findStoredPassword can later map the device's
					// hash back to it. The devices get sha256Hex of this same string.
					passwordStore.addPassword(password);
					saveNetPassword(HashUtil.sha256Hex(password));
					ToastUtil.showToastRes(SetNetPasswordActivity.this,
							R.string.title_success);
					finish();
				} else {
					String message = result
							.getErrorMessage(SetNetPasswordActivity.this);
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showToastText(SetNetPasswordActivity.this,
								message);
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	// rejects input with invalid characters by restoring the previous text
	private TextWatcher passwordWatcher = new TextWatcher() {
		// oldText holds the text from before the latest change, and is used to undo invalid input.
		private StringBuilder oldText = new StringBuilder();
		private boolean preventFireCallback = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// s.clear() below fires this callback with the invalid text, and the flag skips that
			// snapshot. The argument to s.append is read before append fires this callback again,
			// so the last valid text is what gets restored.
			if (preventFireCallback) {
				preventFireCallback = false;
				return;
			}
			int length = oldText.length();
			oldText.delete(0, length).append(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Checks characters one by one, and restores the old text on the first one that fails.
			char[] pwdArr = new char[s.length()];
			int len = s.length();

			for (int i = 0; i < len; i++) {
				pwdArr[i] = s.charAt(i);
				if (!Validator.isValidCharset(String.valueOf(pwdArr[i]))) {
					ToastUtil.showToastResLong(SetNetPasswordActivity.this,
							R.string.msg_character_invalid);
					preventFireCallback = true;
					s.clear();
					s.append(oldText.toString());
					break;
				}
			}
			// Runs after every change, including restores and nested callbacks from clear and
			// append.
			doneView.setEnabled(isSaveEnabled());
			moveCursorToEnd();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Needs inputMethodManager, which the timer in initViews sets about 300 ms after
			// start.
			if (getCurrentFocus() != null && inputMethodManager != null
					&& getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
