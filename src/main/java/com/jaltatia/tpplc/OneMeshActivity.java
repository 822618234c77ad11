/*
 * Shows whether OneMesh is enabled on the current NetworkDevice and lets the user turn it on or
 * off through a confirmation dialog. onCreate loads the device before initViews. initViews sets
 * the switch from the cached mesh state, disables it when the host is not supported, and fills the
 * description with a web link. Moving the switch opens a join or leave dialog. Confirming calls
 * changeMeshState, which runs applyMeshState on a worker thread and posts the ApiResult to
 * handler. handler either saves the switch position into the cached mesh state or flips the switch
 * back.
 */
package com.jaltatia.tpplc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.DeviceState;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.ExtendableTextView;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

/**
 * Shows and toggles the OneMesh state of the current NetworkDevice. The switch mirrors
 * getMeshInfo().isMeshEnabled().
 */
public class OneMeshActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Created once in initViews and shared by every mesh request; handler dismisses it.
     */
    private LoadingDialog loadingDialog;
    private SlipButton meshSwitch;

    private ExtendableTextView descriptionView;
    private LottieAnimationView animationView;

    /**
     * Each dialog is built on first use and reused for later toggles.
     */
    private StyledAlertDialog joinDialog;
    private StyledAlertDialog leaveDialog;

    private NetworkDevice device;

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. Example: at
     * density 1.5, 7 dp is 10.5, plus 0.5 gives 11.0, so 11 px; 270 dp gives 405 px.
     */
    private int dpToPx(float dipValue)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Must run before initViews, which reads device. getCurrentDevice must return a
     * NetworkDevice, or the cast throws.
     */
    private void initDevice()
    {
        device = (NetworkDevice) ((AppContext) getApplication()).getCurrentDevice();
    }

    /**
     * The loading dialog is shown on the UI thread, and applyMeshState runs with the requested state on
     * a worker thread. The result is handed back as CONFIG_PLC_TYPE.
     */
    private void changeMeshState(final boolean isOn)
    {
        loadingDialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResult result = device.applyMeshState(OneMeshActivity.this, isOn);
                Message msg = handler.obtainMessage();
                msg.what = CONFIG_PLC_TYPE;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    private void initViews()
    {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.title_waiting);

        findViewById(R.id.comm_topbar_back).setOnClickListener(this);
        meshSwitch = findViewById(R.id.sb_one_mesh);
        descriptionView = findViewById(R.id.tv_description);

        animationView = findViewById(R.id.one_mesh_lav);
        // The animation starts as soon as the views are bound, whatever the mesh state.
        animationView.playAnimation();

        // The switch is set before its listener is attached below, so this initial state opens no
        // join or leave dialog.
        meshSwitch.setCheck(device.getMeshInfo().isMeshEnabled());

        // When the host is unsupported, the switch is forced off and disabled even if the cached
        // state says enabled. The text then links to the compatibility page instead of the general
        // one.
        if (!device.getMeshInfo().isHostSupported())
        {
            meshSwitch.setEnabled(false);
            meshSwitch.setCheck(false);

            descriptionView.setLinkText(
                    getString(R.string.one_mesh_not_support,
                            getString(R.string.one_mesh_compatibility_web)),
                    getString(R.string.one_mesh_compatibility_web), R.color.comm_blue,
                    new ExtendableTextView.LinkClickListener()
                    {
                        @Override
                        public void onLinkClick(View view)
                        {
                            WebviewActivity.openUrl(OneMeshActivity.this, OneMeshActivity.this,
                                    getString(R.string.one_mesh_devices_title),
                                    "https://www.vendor.example/en/onemesh/compatibility/");
                        }
                    });
        }
        else
        {
            descriptionView.setLinkFromResources(R.string.one_mesh_description,
                    R.string.firmware_info_btn_more, R.color.comm_blue, new ExtendableTextView.LinkClickListener()
                    {
                        @Override
                        public void onLinkClick(View view)
                        {
                            WebviewActivity.openUrl(OneMeshActivity.this, OneMeshActivity.this,
                                    getString(R.string.common_one_mesh),
                                    "https://www.vendor.example/en/onemesh/");
                        }
                    });
        }

        // LinkMovementMethod makes the link spans in the description clickable, and the
        // transparent highlight color hides the tap highlight on them.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setHighlightColor(getResources().getColor(R.color.transparent));
        // Each switch change asks for confirmation: on opens the join dialog, off opens the leave
        // dialog. Cancelling either dialog sets the switch back to the other position.
        meshSwitch.setOnCheckedChangeListener(new SlipButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(SlipButton button, boolean isChecked)
            {
                if (isChecked)
                {
                    showJoinDialog();
                }
                else
                {
                    showLeaveDialog();
                }
            }
        });
    }

    private void showJoinDialog()
    {
        DeviceState mesh = device.getMeshInfo();

        // A missing mesh state shows no dialog.
        if (mesh == null)
        {
            return;
        }

        // Built only once, so the SSIDs and passwords shown are read from the mesh state the first
        // time the dialog opens.
        if (joinDialog == null)
        {
            View view = LayoutInflater.from(this).inflate(R.layout.one_mesh_dialog, null);

            View ll2g = view.findViewById(R.id.ll_mesh_2g);

            // Each band row is made visible only when that band is enabled; otherwise it keeps the
            // visibility set by the layout.
            if (mesh.isEnabled2g())
            {
                ll2g.setVisibility(View.VISIBLE);
                ((TextView) ll2g.findViewById(R.id.mesh_2g_ssid)).setText(mesh.getSsid2g());
                ((TextView) ll2g.findViewById(R.id.mesh_2g_psw)).setText(mesh.getPassword2g());
            }

            View ll5g = view.findViewById(R.id.ll_mesh_5g);

            if (mesh.isEnabled5g())
            {
                ll5g.setVisibility(View.VISIBLE);
                ((TextView) ll5g.findViewById(R.id.mesh_5g_ssid)).setText(mesh.getSsid5g());
                ((TextView) ll5g.findViewById(R.id.mesh_5g_psw)).setText(mesh.getPassword5g());
            }

            joinDialog = new StyledAlertDialog.Builder(this)
                    .setTitle(R.string.one_mesh_on_dialog_title).setCustomView(view)
                    .setPositiveButton(R.string.common_join, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // changeMeshState shows the loading dialog before this dialog is
                            // dismissed.
                            changeMeshState(true);

                            joinDialog.dismiss();
                        }
                    }).setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel puts the switch back off, since the join was not confirmed.
                            meshSwitch.setCheck(false);
                            joinDialog.dismiss();
                        }
                    }).setCancelable(false).create();
        }
        // Back and outside touches can't dismiss the dialog, so the user ends on Join, which sends
        // the request, or Cancel, which reverts the switch.
        joinDialog.setCancelable(false);
        joinDialog.show();

        // The width is set on the window after show, sizing the dialog to 270 dp converted by
        // dpToPx.
        WindowManager.LayoutParams layoutParams = joinDialog.getWindow().getAttributes();
        layoutParams.width = dpToPx(270);
        joinDialog.getWindow().setAttributes(layoutParams);
    }

    private void showLeaveDialog()
    {
        if (leaveDialog == null)
        {
            leaveDialog = new StyledAlertDialog.Builder(this)
                    .setTitle(R.string.one_mesh_off_dialog_title)
                    .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Requests the off state; handler confirms or reverts the switch when
                            // the result arrives.
                            changeMeshState(false);

                            leaveDialog.dismiss();
                        }
                    }).setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel puts the switch back on, since the leave was not confirmed.
                            meshSwitch.setCheck(true);
                            leaveDialog.dismiss();
                        }
                    }).setCancelable(false).create();
        }

        leaveDialog.show();

        WindowManager.LayoutParams layoutParams = leaveDialog.getWindow().getAttributes();
        layoutParams.width = dpToPx(270);
        leaveDialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Only the back button is registered with this listener.
            case R.id.comm_topbar_back:
                finish();
            break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_mesh);
        initDevice();
        initViews();
    }

    /**
     * Message code posted by changeMeshState and handled below.
     */
    private static final int CONFIG_PLC_TYPE = 0x101;
    /**
     * Created during construction on the main thread, so the dialog dismissal, toasts and switch
     * updates run there.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // msg.obj is cast before the switch; only CONFIG_PLC_TYPE messages are sent in this
            // class.
            ApiResult result = (ApiResult) msg.obj;
            switch (msg.what)
            {
                case CONFIG_PLC_TYPE:
                    loadingDialog.dismiss();
                    // Success requires both isSuccess and an error code of 0. The cached state is
                    // then updated from the switch, so later reads of isMeshEnabled match it.
                    if (result.isSuccess() && result.getErrorCode() == 0)
                    {
                        ToastUtil.showToastRes(OneMeshActivity.this, R.string.title_success);
                        // The switch position is the requested state: a request is only sent after
                        // confirming, and cancelling resets the switch without sending one.
                        boolean switchState = meshSwitch.isChecked();
                        device.getMeshInfo().setMeshEnabled(switchState);
                    }
                    else
                    {
                        ToastUtil.showToastResLong(OneMeshActivity.this, R.string.common_failed);
                        // Failure flips the switch back and leaves the cached state unchanged.
                        // Example: a failed join leaves isChecked true, so setCheck(false)
                        // restores off.
                        meshSwitch.setCheck(!meshSwitch.isChecked());
                    }
                break;

                default:
                    break;
            }
            return false;
        }
    });

}
