/*
 * Shows either a login form or, when the current device reports factory default, a create-password
 * form, for the device held by the application context. initViews inflates both forms and wires
 * listeners, and initData then picks the visible form, titles the screen from a MAC and preloads
 * credentials stored under the device MAC. InputWatcher copies typed text into the shared account
 * object and toggles the clear and action buttons. doLogin sends a token from a background thread
 * and posts the result to uiHandler. On success the credentials are saved, mesh info is fetched on
 * another thread and DeviceDetailActivity opens; its result is forwarded and this activity
 * finishes.
 */
package com.jaltatia.tpplc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.tddp.AesCipher;
import com.jaltatia.tddp.Md5Util;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.DeviceState;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.util.Codec;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.util.Validator;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.widget.LoadingDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements OnClickListener, OnTouchListener {
    private static final String TAG = LoginActivity.class.getName();
    private View devListView;
    private View loginButton;
    private TextView loginTips;
    private TextView passwordLengthTips;
    private TextView passwordTypeTips;
    private View createButton;
    private View loginLayout;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox passwordEyeCheck;
    private EditText createPasswordEdit;
    private CheckBox createPasswordEyeCheck;
    private EditText confirmPasswordEdit;
    private CheckBox confirmPasswordEyeCheck;
    private View usernameClearButton;
    private View passwordClearButton;
    private View createPasswordClearButton;
    private View confirmPasswordClearButton;
    private View mainFrame;

    private TextView titleView;
    /**
     * Same object as the current device, cast in initData; every login-mode check (GDPR,
     * password-only, factory default) reads it.
     */
    private NetworkDevice networkDevice;
    private LoadingDialog loadingDialog;

    /**
     * Set in onCreate before initViews; fetchMeshInfo and the mesh-info message handler use this
     * field rather than networkDevice.
     */
    private Device device;
    private ViewStub loginStub;
    private ViewStub createPasswordStub;

    /**
     * Shared mutable credentials: the text watchers write into it, and doLogin and saveAccount
     * read it. initData assigns it before any setText call, so no watcher ever sees it null.
     */
    private AccountStore.Credentials account;

    /**
     * Shows the username clear button only while the field has focus and holds text; the password
     * listener below follows the same rule.
     */
    private OnFocusChangeListener usernameFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus && usernameEdit.length() > 0)
            {
                usernameClearButton.setVisibility(View.VISIBLE);
            }
            else
            {
                usernameClearButton.setVisibility(View.GONE);
            }
        }
    };

    private OnFocusChangeListener passwordFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus && passwordEdit.length() > 0)
            {
                passwordClearButton.setVisibility(View.VISIBLE);
            }
            else
            {
                passwordClearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Built while the activity is constructed, so messages land on the main thread. What 1 carries
     * the login or set-password result from doLogin; what 65 carries the mesh-info result from
     * fetchMeshInfo. Background threads only post here and never touch views.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 65:
                    // On a successful login the dialog stays up through both background calls and
                    // is dismissed only here. The detail screen opens even when fetching mesh info
                    // failed.
                    loadingDialog.dismiss();
                    ApiResult apiResult = (ApiResult) msg.obj;
                    if (apiResult.isSuccess() && device instanceof NetworkDevice)
                    {
                        final DeviceState meshInfo = (DeviceState) apiResult.getData();
                        ((NetworkDevice) device).setMeshInfo(meshInfo);
                    }
                    Intent i = new Intent(LoginActivity.this, DeviceDetailActivity.class);
                    // Request code 32 is the one onActivityResult matches before it forwards the
                    // detail screen's result code.
                    startActivityForResult(i, 32);
                    break;
                case 1:
                    ApiResult result = (ApiResult) msg.obj;
                    handleLoginResult(result);
                    break;
            }
            return false;
        }
    });

    /**
     * Turns "ab:cd:ef:01:02:03" into "AB-CD-EF-01-02-03", using the default locale for upper case;
     * a null or empty MAC yields the fixed all-zero dash form.
     */
    private String formatMacAddress(String mac) {
        return !StringUtils.isEmpty(mac) ? mac.replace(':', '-').toUpperCase(Locale.getDefault()) : "00-00-00-00-00-00";
    }

    /**
     * Both stubs are inflated up front so every view in both forms exists before the lookups
     * below; initData later decides which one shows. A ViewStub that has already been inflated
     * passes setVisibility on to the view it inflated.
     */
    private void initViews()
    {
        loginStub = findViewById(R.id.viewstub_login);
        loginStub.inflate();
        createPasswordStub = findViewById(R.id.viewstub_create_password);
        createPasswordStub.inflate();
        createPasswordStub.setVisibility(View.GONE);

        titleView = findViewById(R.id.comm_topbar_title);
        devListView = findViewById(R.id.login_devlist);
        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        devListView.setOnClickListener(this);

        mainFrame = findViewById(R.id.login_main_frame);
        mainFrame.setOnTouchListener(this);

        loginLayout = findViewById(R.id.rl_login);
        usernameEdit = findViewById(R.id.login_username);
        passwordEdit = findViewById(R.id.login_password);
        passwordEyeCheck = findViewById(R.id.psw_eye);
        passwordEyeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Toggles between plain and masked text, then refocuses the field and moves the
                // cursor to the end so typing continues after the last character.
                passwordEdit.setTransformationMethod(isChecked ? (TransformationMethod) new HideReturnsTransformationMethod() : (TransformationMethod) new PasswordTransformationMethod());
                passwordEdit.requestFocus();
                passwordEdit.setSelection(passwordEdit.length());
            }
        });

        // The number selects the branch in InputWatcher.afterTextChanged: 0 username, 1 password,
        // 2 new password, 3 confirmation.
        usernameEdit.addTextChangedListener(new InputWatcher(0));
        passwordEdit.addTextChangedListener(new InputWatcher(1));
        usernameEdit.setOnFocusChangeListener(usernameFocusListener);
        passwordEdit.setOnFocusChangeListener(passwordFocusListener);

        loginTips = findViewById(R.id.tv_login_tips);
        passwordLengthTips = findViewById(R.id.tv_psw_length_tips);
        passwordTypeTips = findViewById(R.id.tv_psw_type_tips);
        createPasswordEdit = findViewById(R.id.create_password);
        createPasswordEyeCheck = findViewById(R.id.create_psw_eye);
        createPasswordEyeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                createPasswordEdit.setTransformationMethod(isChecked ? (TransformationMethod) new HideReturnsTransformationMethod() : (TransformationMethod) new PasswordTransformationMethod());
                createPasswordEdit.requestFocus();
                createPasswordEdit.setSelection(createPasswordEdit.length());
            }
        });
        confirmPasswordEdit = findViewById(R.id.confirm_new_password);
        confirmPasswordEyeCheck = findViewById(R.id.confirm_psw_eye);
        confirmPasswordEyeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                confirmPasswordEdit
                        .setTransformationMethod(isChecked ? (TransformationMethod) new HideReturnsTransformationMethod() : (TransformationMethod) new PasswordTransformationMethod());
                confirmPasswordEdit.requestFocus();
                confirmPasswordEdit.setSelection(confirmPasswordEdit.length());
            }
        });
        createPasswordEdit.addTextChangedListener(new InputWatcher(2));
        // Losing focus checks the new password with alerts, so failing tips turn red; regaining
        // focus shows failing rules in neutral gray again.
        createPasswordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                checkCreatePassword(!hasFocus);
            }
        });
        confirmPasswordEdit.addTextChangedListener(new InputWatcher(3));
        createButton = findViewById(R.id.create_btn);
        createButton.setOnClickListener(this);

        usernameClearButton = findViewById(R.id.login_user_edit_clear);
        passwordClearButton = findViewById(R.id.login_pwd_edit_clear);
        usernameClearButton.setOnClickListener(this);
        // Clear buttons start out matching whatever text the fields already hold; afterwards the
        // watchers and focus listeners keep them in step.
        usernameClearButton.setVisibility(usernameEdit.length() > 0 ? View.VISIBLE : View.GONE);

        passwordClearButton.setOnClickListener(this);
        passwordClearButton.setVisibility(passwordEdit.length() > 0 ? View.VISIBLE : View.GONE);

        createPasswordClearButton = findViewById(R.id.create_psw_clear);
        confirmPasswordClearButton = findViewById(R.id.confirm_psw_clear);
        createPasswordClearButton.setOnClickListener(this);
        createPasswordClearButton.setVisibility(createPasswordEdit.length() > 0 ? View.VISIBLE : View.GONE);

        confirmPasswordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setVisibility(confirmPasswordEdit.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the input method manager to hide the keyboard only when it reports being active.
     */
    private void hideSoftInput(View v)
    {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive())
        {
            manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Tip states: NORMAL is a neutral gray hint, RIGHT a passed rule, WRONG a failed rule drawn in
     * red.
     */
    enum PasswordStrength {
        NORMAL,
        RIGHT,
        WRONG
    }

    private void updateStrengthTip(TextView view, PasswordStrength strength) {
        switch (strength) {
            case NORMAL:
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_psw_normal, 0, 0, 0);
                view.setTextColor(getResources().getColor(R.color.gray_two));
                break;
            case RIGHT:
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_psw_right, 0, 0, 0);
                view.setTextColor(getResources().getColor(R.color.gray_two));
                break;
            case WRONG:
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_psw_wrong, 0, 0, 0);
                view.setTextColor(getResources().getColor(R.color.red));
                break;
        }
    }

    /**
     * Keeps a snapshot of the field before each edit so an edit that adds a rejected character can
     * be rolled back in afterTextChanged.
     */
    private class InputWatcher implements TextWatcher
    {
        private int mode = 0;
        /**
         * Contents of the field as they were just before the latest edit; afterTextChanged
         * restores this when it finds an invalid character.
         */
        private StringBuilder lastText = new StringBuilder();
        private boolean restoring = false;

        public InputWatcher(int mode)
        {
            this.mode = mode;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // While restoring, s.clear() fires this callback with the rejected text still in the
            // field. Skipping the snapshot here keeps lastText from being overwritten by that
            // rejected text. The flag is reset so the next ordinary edit is recorded again.
            if (this.restoring)
            {
                this.restoring = false;
                return;
            }
            int len = this.lastText.length();
            this.lastText.delete(0, len).append(s);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            switch (mode)
            {
                case 0:
                    int usernameLen = s.length();
                    for (int i = 0; i < usernameLen; i++)
                    {
                        // At the first non-printable character the field is rolled back to the
                        // snapshot. The clear and append calls re-enter this watcher, and the
                        // nested pass checks the restored text.
                        if (!Validator.isPrintable(String.valueOf(s.charAt(i))))
                        {
                            ToastUtil.showToastResLong(LoginActivity.this, R.string.msg_character_invalid);
                            restoring = true;
                            s.clear();
                            s.append(lastText.toString());
                            break;
                        }
                    }

                    if (usernameLen > 0)
                    {
                        usernameClearButton.setVisibility(View.VISIBLE);
                        account.username = usernameEdit.getText().toString();
                    }
                    else
                    {
                        usernameClearButton.setVisibility(View.GONE);
                    }

                    // Login is enabled when a password is typed and either the username section is
                    // hidden (GDPR or password-only devices) or a username is also typed. The
                    // listener is attached again each time the button is re-enabled.
                    if ((networkDevice.isGdprSupported() || networkDevice.isPasswordOnlyLogin() || usernameLen > 0) && passwordEdit.length() > 0)
                    {
                        if (!loginButton.isEnabled())
                        {
                            loginButton.setEnabled(true);
                            loginButton.setOnClickListener(LoginActivity.this);
                        }
                        break;
                    }
                    else if (!loginButton.isEnabled())
                    {
                        break;
                    }
                    loginButton.setEnabled(false);
                    break;
                case 1:
                    int passwordLen = s.length();
                    for (int i = 0; i < passwordLen; i++)
                    {
                        // Passwords accept only printable ASCII, a stricter test than the
                        // username's isPrintable.
                        if (!Validator.isAsciiPrintable(String.valueOf(s.charAt(i))))
                        {
                            ToastUtil.showToastResLong(LoginActivity.this, R.string.msg_character_invalid);
                            restoring = true;
                            s.clear();
                            s.append(lastText.toString());
                            break;
                        }
                    }

                    if (passwordLen > 0)
                    {
                        account.password = passwordEdit.getText().toString();
                        passwordClearButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        passwordClearButton.setVisibility(View.GONE);
                    }

                    if ((networkDevice.isGdprSupported() || networkDevice.isPasswordOnlyLogin() || usernameEdit.length() > 0) && passwordLen > 0)
                    {
                        if (!loginButton.isEnabled())
                        {
                            loginButton.setEnabled(true);
                            loginButton.setOnClickListener(LoginActivity.this);
                        }
                        break;
                    }
                    else if (!loginButton.isEnabled())
                    {
                        break;
                    }
                    loginButton.setEnabled(false);
                    break;
                // The new-password field has no character filter. The create button follows the
                // full length and character-type check on every change.
                case 2:
                    if (s.length() > 0)
                    {
                        createPasswordClearButton.setVisibility(View.VISIBLE);
                        account.password = createPasswordEdit.getText().toString();
                    }
                    else
                    {
                        createPasswordClearButton.setVisibility(View.GONE);
                    }
                    createButton.setEnabled(checkCreatePassword(false));
                    break;
                case 3:
                    int len = s.length();
                    for (int i = 0; i < len; i++)
                    {
                        if (!Validator.isAsciiPrintable(String.valueOf(s.charAt(i))))
                        {
                            ToastUtil.showToastResLong(LoginActivity.this, R.string.msg_character_invalid);
                            restoring = true;
                            s.clear();
                            s.append(lastText.toString());
                            break;
                        }
                    }
                    if (len > 0)
                    {
                        confirmPasswordClearButton.setVisibility(View.VISIBLE);
                        // The confirmation text also overwrites account.password.
                        // validateCreatePassword only lets doLogin run when both fields are equal,
                        // so the value sent is the same either way.
                        account.password = confirmPasswordEdit.getText().toString();
                    }
                    else
                    {
                        confirmPasswordClearButton.setVisibility(View.GONE);
                    }
                    // Here the create button needs only both fields to be non-empty, which
                    // overrides the stricter decision last made by the new-password watcher.
                    createButton.setEnabled((len > 0 && createPasswordEdit.length() > 0));
                    break;
            }
        }

    }

    /**
     * Runs on the main thread for message 1. On success it clears the factory-default flag, so
     * doLogin will later call login instead of setAdminPassword. It then stores the credentials
     * and attaches any returned PLC device to the current HyFi device. fetchMeshInfo continues the
     * flow, and the loading dialog is still showing.
     */
    private void handleLoginResult(ApiResult result) {
        if (result.isSuccess()) {
            if (networkDevice.isFactoryDefault()) {
                networkDevice.setFactoryDefault(false);
            }
            saveAccount();
            PlcDevice plcDevice = (PlcDevice) result.getData();
            if (plcDevice != null) {
                HyFiDevice hyFiDevice = (HyFiDevice) ((AppContext) getApplicationContext()).getCurrentDevice();
                hyFiDevice.setPlcDevice(plcDevice);
            }
            fetchMeshInfo();
            return;
        }

        loadingDialog.dismiss();

        // For error code -5 the data is an Integer status: 32 selects the authentication-failed
        // text and 33 the authenticated-but-device-fetch-failed text. Any other error shows its
        // message only when it is not empty.
        if (-5 == result.getErrorCode())
        {
            int status = (Integer) result.getData();
            String info = null;
            if (32 == status)
            {
                info = getString(R.string.err_auth_fail);
            }
            else if (33 == status)
            {
                info = getString(R.string.err_auth_ok_get_dev_fail);
            }
            ToastUtil.showToastText(this, info);
        }
        else
        {
            String info = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(info))
            {
                ToastUtil.showToastText(this, info);
            }
        }
    }

    /**
     * Passes when the length is 6 to 32 inclusive and at least two of letter, digit and symbol
     * appear. For example, "abc123" has length 6 and two types, so it passes. "abcdefgh" has one
     * type, so its type tip turns WRONG when showAlert is true, or NORMAL otherwise. Both tips are
     * updated on every call.
     */
    private boolean checkCreatePassword(boolean showAlert) {
        int len = createPasswordEdit.getText().length();
        // check length
        updateStrengthTip(passwordLengthTips, len < 6 || len > 32 ? (showAlert ? PasswordStrength.WRONG : PasswordStrength.NORMAL) : PasswordStrength.RIGHT);

        // check type
        boolean letter = false;
        boolean num = false;
        boolean symbol = false;
        // Each character is tested on its own; once a flag is set, that test is skipped for the
        // remaining characters.
        for (int i = 0; i < len; i++)
        {
            String s = String.valueOf(createPasswordEdit.getText().charAt(i));
            if (!letter && Validator.containsLetter(s))
            {
                letter = true;
            }
            if (!num && Validator.containsDigit(s))
            {
                num = true;
            }
            if (!symbol && Validator.containsSymbol(s))
            {
                symbol = true;
            }
        }
        int typeLen = ((letter ? 1 : 0) + (num ? 1 : 0)) + (symbol ? 1 : 0);
        updateStrengthTip(passwordTypeTips, typeLen < 2 ? (showAlert ? PasswordStrength.WRONG : PasswordStrength.NORMAL) : PasswordStrength.RIGHT);

        return typeLen >= 2 && len >= 6 && len <= 32;
    }

    /**
     * A failed strength check shows no toast, only the red tips; a mismatch with the confirmation
     * field shows a toast. Equality is exact and case-sensitive.
     */
    private boolean validateCreatePassword()
    {
        if (checkCreatePassword(true))
        {
            if (createPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
            {
                return true;
            }
            else
            {
                ToastUtil.showToastResLong(this, R.string.setting_account_msg_psw_notmatch);
            }
        }
        return false;
    }

    private void initData()
    {
        // Works only when the current device is a NetworkDevice or a HyFiDevice; otherwise it logs
        // an error and returns, leaving networkDevice and account unset.
        Device device = ((AppContext) getApplication()).getCurrentDevice();
        if ((device == null || !(device instanceof NetworkDevice)) && !(device instanceof HyFiDevice))
        {
            Logger.error(TAG, "init value error!");
            return;
        }
        this.networkDevice = (NetworkDevice) device;
        String mac = "";
        // A HyFi device is titled with the MAC of its attached PLC device when it has one;
        // otherwise, or when that MAC is empty, the device's own MAC is used.
        if (device instanceof HyFiDevice) {
            PlcDevice plcDevice = ((HyFiDevice) device).getPlcDevice();
            if (plcDevice != null) {
                mac = plcDevice.getMac();
            }
        }
        if (StringUtils.isEmpty(mac)) {
            mac = device.getMac();
        }
        String formatMac = formatMacAddress(mac);
        titleView.setText(device.resolveName(this, formatMac));
        if (networkDevice.isFactoryDefault())
        {
            loginStub.setVisibility(View.GONE);
            createPasswordStub.setVisibility(View.VISIBLE);
        }
        else
        {
            loginStub.setVisibility(View.VISIBLE);
            createPasswordStub.setVisibility(View.GONE);
        }

        // GDPR and password-only devices log in with the password alone, so the username section
        // and the login note are hidden.
        if (networkDevice.isGdprSupported() || networkDevice.isPasswordOnlyLogin()) {
            loginLayout.setVisibility(View.GONE);
            loginTips.setVisibility(View.GONE);

        } else {
            loginLayout.setVisibility(View.VISIBLE);
            loginTips.setText(R.string.login_note);
        }

        // Credentials are keyed by networkDevice's own MAC, the same key saveAccount writes. This
        // can differ from the PLC MAC used in the title.
        this.account = AccountStore.getInstance(this).getCredentials(this.networkDevice.getMac());
        if (this.account != null)
        {
            usernameEdit.setText(account.username);
            passwordEdit.setText(account.password);
            usernameEdit.setSelection(usernameEdit.getText().length());
            // Stored credentials enable login at once, without re-checking whether the restored
            // fields are empty.
            loginButton.setEnabled(true);
        }
        else
        {
            this.account = new AccountStore.Credentials();
            if (loginButton.isEnabled())
                loginButton.setEnabled(false);

            // The first field to fill gets focus: the username when it is visible, otherwise the
            // password.
            View focusedView = loginLayout.getVisibility() == View.VISIBLE ? usernameEdit : passwordEdit;
            focusedView.requestFocus();
            Timer timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager) focusedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(focusedView, 0);
                    timer.cancel();
                }
            };
            // The keyboard is requested 300 ms later from a one-shot Timer thread, and the timer
            // cancels itself once the task has run.
            timer.schedule(task, 300);
        }
    }

    /**
     * Builds the token in one of three ways. GDPR devices get the hex MD5 of the password bytes.
     * Password-only devices get Base64 of the password. Others get Base64 of "username:password",
     * for example "admin" and "pw" become Base64 of "admin:pw", which is "YWRtaW46cHc=".
     */
    private void doLogin() {
        final String token;
        if (networkDevice.isGdprSupported()) {
            token = AesCipher.toHex(Md5Util.md5(account.password.getBytes()));
        } else {
            boolean isWps = networkDevice.isPasswordOnlyLogin();
            String credentials;
            if (isWps) {
                credentials = account.password;
            } else {
                credentials = account.username + ':' + account.password;
            }
            token = Codec.encodeBase64(credentials);
        }

        Logger.verbose(TAG, "GDPR: " + networkDevice.isGdprSupported());
        createLoadingDialog();
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                ApiResult result;
                // A factory-default device takes the token as its new admin password, which is how
                // the create-password form finishes; otherwise the token is used to log in.
                if (networkDevice.isFactoryDefault())
                {
                    result = networkDevice.setAdminPassword(token, LoginActivity.this);
                }
                else
                {
                    result = networkDevice.login(token, LoginActivity.this);
                }
                Message.obtain(uiHandler, 1, result).sendToTarget();
            }
        }.start();
    }

    /**
     * Created on first use and then reused, so repeated login attempts show the same dialog.
     */
    private void createLoadingDialog()
    {
        if (loadingDialog == null)
        {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(R.string.dialog_logining);
        }
    }

    private void saveAccount()
    {
        AccountStore.getInstance(this).saveCredentials(networkDevice.getMac(), account);
    }

    /**
     * Runs the device query off the main thread and posts the result as message 65, where the
     * dialog is dismissed and the detail screen is opened.
     */
    private void fetchMeshInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult result = ((NetworkDevice) device).fetchMeshInfo(LoginActivity.this);
                uiHandler.obtainMessage(65, result).sendToTarget();
            }
        }).start();
    }

    /**
     * Passes result codes 33, 34 and 49 from the detail screen on to this activity's caller. This
     * activity finishes whatever the request or result code is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 32)
        {
            if (resultCode == 33)
            {
                setResult(33);
            }
            else if (resultCode == 34)
            {
                setResult(34);
            }
            else if (resultCode == 49)
            {
                setResult(49);
            }
        }
        finish();
    }

    @Override
    public void onClick(View v)
    {
        EditText editText;

        // The action buttons return early; the four clear buttons fall through to the shared
        // setText(""), which makes the watchers hide the clear button and update the action button
        // state.
        switch (v.getId())
        {
            case R.id.login_devlist:
                finish();
                return;
            case R.id.login_btn:
                doLogin();
                return;
            case R.id.login_user_edit_clear:
                editText = usernameEdit;
                break;
            case R.id.login_pwd_edit_clear:
                editText = passwordEdit;
                break;
            case R.id.create_btn:
                // The create button sends the new password only after the strength rules pass and
                // the confirmation matches.
                if (validateCreatePassword())
                {
                    doLogin();
                }
                return;
            case R.id.create_psw_clear:
                editText = createPasswordEdit;
                break;
            case R.id.confirm_psw_clear:
                editText = confirmPasswordEdit;
                break;
            default:
                return;
        }
        editText.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_login);

        // The order matters: device is read first, initViews builds and wires the views, and
        // initData, which writes into those views, runs last.
        device = ((AppContext) getApplicationContext()).getCurrentDevice();
        initViews();
        initData();
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Touching the background frame hides the keyboard; returning false lets the touch
        // continue to other handlers.
        if (v == mainFrame && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            hideSoftInput(v);
        }
        return false;
    }
}
