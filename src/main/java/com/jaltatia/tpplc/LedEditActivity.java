package com.jaltatia.tpplc;

import utils.LogUtil;
import utils.ToastUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import dialog.LoadingDialog;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.widget.ExtendableTextView;
import com.jaltatia.tpplc.widget.SlipButton;

import model.Device;
import model.MeshPlcDevice;
import model.PlcDevice;
import model.SinglePlcDevice;

import service.RequestResult;

/**
 * Toggles the device LED. The switch starts from the device's current state and is flipped back if
 * a change fails.
 */
public class LedEditActivity extends BaseActivity {
    private ImageView backButton;
    private ExtendableTextView tipView;
    private SlipButton ledSwitch;
    private LoadingDialog waitingDialog;
    private Device device;
    /**
     * Created on the main thread, so results posted from the worker thread in setLedEnabled are
     * handled where views can be touched.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 259 is the code setLedEnabled sends its result with.
            if (msg.what == 259) {
                RequestResult result = (RequestResult) msg.obj;
                if (result.isSuccess()) {
                    // Only a SinglePlcDevice waits 100 ms before the loading dialog hides; for
                    // other devices it hides at once.
                    if (LedEditActivity.this.device instanceof SinglePlcDevice) {
                        LedEditActivity.this.dismissDelayed();
                    } else {
                        LedEditActivity.this.waitingDialog.dismiss();
                    }
                } else {
                    LedEditActivity.this.waitingDialog.dismiss();
                    String error = result.getErrorMessage(LedEditActivity.this);
                    if (!TextUtils.isEmpty(error)) {
                        ToastUtil.show(LedEditActivity.this, error);
                    }
                    // Revert the switch since the change failed
                    LedEditActivity.this.ledSwitch.setCheck(!LedEditActivity.this.ledSwitch.isCheck());
                }
            }
            return false;
        }
    });

    private void onSwitchChanged(SlipButton button, boolean checked) {
        setLedEnabled(checked);
    }

    private void onMeshLinkClicked(View view) {
        WebviewActivity.start(this, this, getString(R.string.common_one_mesh), "https://www.router-vendor.example/en/easymesh");
    }

    private void dismissWaitingDialog() {
        waitingDialog.dismiss();
    }

    /**
     * Greys out and disables the switch, and shows a tip whose link opens the mesh page.
     */
    private void showSingleLedTip() {
        ledSwitch.setEnabled(false);
        ledSwitch.setAlpha(0.5f);
        tipView.setVisibility(0);
        tipView.setText(R.string.easy_mesh_single_led_tip);
        tipView.setLinkText(R.string.easy_mesh_single_led_tip, R.string.common_one_mesh, R.color.comm_blue, view -> onMeshLinkClicked(view));
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        tipView.setHighlightColor(getResources().getColor(R.color.transparent));
    }

    /**
     * The device call runs on a new thread, and its result comes back through handler as message
     * 259. Device types matching neither branch send a new, empty RequestResult without making any
     * request.
     */
    private void setLedEnabled(final boolean enable) {
        waitingDialog.setMessage(R.string.title_waiting);
        waitingDialog.show();
        new Thread() {
            @Override
            public void run() {
                RequestResult result = new RequestResult();
                if ((LedEditActivity.this.device instanceof PlcDevice) || (LedEditActivity.this.device instanceof MeshPlcDevice)) {
                    result = ((PlcDevice) LedEditActivity.this.device).setLedEnabled(enable, LedEditActivity.this);
                } else if (LedEditActivity.this.device instanceof SinglePlcDevice) {
                    result = ((SinglePlcDevice) LedEditActivity.this.device).setLedOn(enable, LedEditActivity.this);
                }
                Message msg = LedEditActivity.this.handler.obtainMessage();
                msg.what = 259;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    private void dismissDelayed() {
        LogUtil.debug(getClass().getSimpleName(), "wait 100ms and then cancel the alert.");
        handler.postDelayed(() -> dismissWaitingDialog(), 100);
    }

    private void initWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }
    }

    private void initDevice() {
        device = ((AppContext) getApplication()).getDevice();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra counts as writable (1). Only a MeshPlcDevice takes the value, and 0
            // later disables the switch in initViews.
            int isLedWritable = intent.getIntExtra("isLedWritable", 1);
            if (device instanceof MeshPlcDevice) {
                ((MeshPlcDevice) device).getLedConfig().setLedWritable(isLedWritable);
            }
        }
    }

    private void initViews() {
        initWaitingDialog();
        View panel = findViewById(R.id.device_led_panel);
        panel.setClickable(false);
        tipView = (ExtendableTextView) findViewById(R.id.tip_view);
        ledSwitch = (SlipButton) findViewById(R.id.device_led_switch);
        backButton = (ImageView) findViewById(R.id.comm_topbar_back);
        backButton.setOnClickListener(v -> onBackClicked(v));
        ledSwitch.setOnChangedListener((button, checked) -> onSwitchChanged(button, checked));
        ledSwitch.setEnabled(true);
        ledSwitch.setAlpha(1.0f);
        tipView.setVisibility(8);
        if (device instanceof MeshPlcDevice) {
            MeshPlcDevice meshPlcDevice = (MeshPlcDevice) device;
            ledSwitch.setCheck(meshPlcDevice.getLedConfig().getLedSwitch() > 0);
            if (meshPlcDevice.getLedConfig().getLedWritable() == 0) {
                showSingleLedTip();
            }
        } else if (device instanceof SinglePlcDevice) {
            SinglePlcDevice singlePlcDevice = (SinglePlcDevice) device;
            ledSwitch.setCheck(singlePlcDevice.isLedOn());
        } else if (device instanceof PlcDevice) {
            PlcDevice plcDevice = (PlcDevice) device;
            ledSwitch.setCheck(plcDevice.getLedState() > 0);
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_edit);
        // The layout is set first because initViews looks up views. initDevice must run before
        // initViews, which reads the device and its writable flag.
        initDevice();
        initViews();
    }
}
