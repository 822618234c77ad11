/*
 * Lets the user switch the current device's LEDs on or off. The device and a writability flag are
 * read at start, and the switch is set from the device's LED state. Each toggle shows a waiting
 * dialog and calls applyLedState on a worker thread, and message 259 brings the result back to
 * hide the dialog, or to toast the error and revert the switch. When the flag is 0 the switch is
 * greyed out and a tip with a mesh link appears.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.ExtendableTextView;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;

public class LedEditActivity extends BaseActivity {
    private ImageView backButton;
    private ExtendableTextView tipView;
    private SlipButton ledSwitch;
    private LoadingDialog waitingDialog;
    private Device device;
    /**
     * 0 means the LED cannot be changed here; any other value leaves the switch usable.
     */
    private int isLedWritable;
    /**
     * Handles message 259, posted from setLedEnabled's worker thread, on the handler's thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 259) {
                ApiResult result = (ApiResult) msg.obj;
                if (result.isSuccess()) {
                    // Only an extender waits 100 ms before the loading dialog hides; for
                    // other devices it hides at once.
                    if (LedEditActivity.this.device instanceof NetworkDevice) {
                        LedEditActivity.this.dismissDelayed();
                    } else {
                        LedEditActivity.this.waitingDialog.dismiss();
                    }
                } else {
                    LedEditActivity.this.waitingDialog.dismiss();
                    String error = result.getErrorMessage(LedEditActivity.this);
                    if (!TextUtils.isEmpty(error)) {
                        ToastUtil.showToastText(LedEditActivity.this, error);
                    }
                    // Revert the switch since the change failed
                    LedEditActivity.this.ledSwitch.setCheck(!LedEditActivity.this.ledSwitch.isChecked());
                }
            }
            return false;
        }
    });

    private void onSwitchChanged(SlipButton button, boolean checked) {
        // Every toggle sends the new state to the device right away.
        setLedEnabled(checked);
    }

    private void onMeshLinkClicked(View view) {
        WebviewActivity.openUrl(this, this, getString(R.string.common_one_mesh), "https://www.router-vendor.example/en/easymesh");
    }

    private void dismissWaitingDialog() {
        waitingDialog.dismiss();
    }

    private void showSingleLedTip() {
        // Half alpha marks the switch as disabled, and the tip's link text comes from
        // common_one_mesh and opens a page in WebviewActivity.
        ledSwitch.setEnabled(false);
        ledSwitch.setAlpha(0.5f);
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(R.string.easy_mesh_single_led_tip);
        tipView.setLinkFromResources(R.string.easy_mesh_single_led_tip, R.string.common_one_mesh, R.color.comm_blue, view -> onMeshLinkClicked(view));
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        tipView.setHighlightColor(getResources().getColor(R.color.transparent));
    }

    /**
     * The device call runs on a new thread, and its result comes back through handler as message
     * 259. Device types matching neither branch send a new, empty ApiResult without making any
     * request.
     */
    private void setLedEnabled(final boolean enable) {
        // The dialog stays until the 259 reply hides it.
        waitingDialog.setMessage(R.string.title_waiting);
        waitingDialog.show();
        new Thread() {
            @Override
            public void run() {
                ApiResult result = new ApiResult();
                if (LedEditActivity.this.device instanceof PlcDevice) {
                    result = ((PlcDevice) LedEditActivity.this.device).applyLedState(enable, LedEditActivity.this);
                } else if (LedEditActivity.this.device instanceof NetworkDevice) {
                    result = ((NetworkDevice) LedEditActivity.this.device).applyLedState(enable, LedEditActivity.this);
                }
                // Posting through handler moves the result off the worker thread before any dialog
                // or view is touched.
                Message msg = LedEditActivity.this.handler.obtainMessage();
                msg.what = 259;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    private void dismissDelayed() {
        Logger.verbose(getClass().getSimpleName(), "wait 100ms and then cancel the alert.");
        // Posted on the same handler, so the dismiss happens on its thread 100 ms after the reply.
        handler.postDelayed(() -> dismissWaitingDialog(), 100);
    }

    private void initWaitingDialog() {
        // Created once and kept for later calls.
        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }
    }

    private void initDevice() {
        device = ((AppContext) getApplication()).getCurrentDevice();
        Intent intent = getIntent();
        // A missing extra counts as writable (1); 0 disables the switch in initViews.
        isLedWritable = intent == null ? 1 : intent.getIntExtra("isLedWritable", 1);
    }

    private void initViews() {
        initWaitingDialog();
        View panel = findViewById(R.id.device_led_panel);
        // The panel takes no clicks, so only the switch changes the LED.
        panel.setClickable(false);
        tipView = findViewById(R.id.tip_view);
        ledSwitch = findViewById(R.id.device_led_switch);
        backButton = findViewById(R.id.comm_topbar_back);
        backButton.setOnClickListener(v -> onBackClicked(v));
        ledSwitch.setOnCheckedChangeListener((button, checked) -> onSwitchChanged(button, checked));
        // Enabled, opaque and with the tip hidden is the default; showSingleLedTip overrides it
        // when the LED isn't writable.
        ledSwitch.setEnabled(true);
        ledSwitch.setAlpha(1.0f);
        tipView.setVisibility(View.GONE);
        if (device instanceof NetworkDevice) {
            NetworkDevice networkDevice = (NetworkDevice) device;
            // An LED state above 0 counts as on.
            ledSwitch.setCheck(networkDevice.getLedState() > 0);
        } else if (device instanceof PlcDevice) {
            PlcDevice plcDevice = (PlcDevice) device;
            ledSwitch.setCheck(plcDevice.getLedState() > 0);
        }
        if (isLedWritable == 0) {
            showSingleLedTip();
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_edit);
        // initDevice runs first because initViews reads device and isLedWritable.
        initDevice();
        initViews();
    }
}
