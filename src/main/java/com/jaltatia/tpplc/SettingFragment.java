/*
 * Shows a settings screen with three tappable panels and opens a separate activity for each tap,
 * using the host activity's animated start. The network password and LED panels open only when the
 * shared HyFiNetwork instance reports a primary device and the phone is on Wi-Fi. Otherwise one
 * notice dialog appears, and its OK button sends the host back to its first tab. The host
 * reference is captured in onCreate and used by every later step, so the fragment must be hosted
 * by MainActivity2.
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.tpplc.core2.BaseFragment;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreate by casting the host activity; a host of any other type fails there with a
     * ClassCastException.
     */
    private MainActivity2 activity;
    /**
     * 设置组件
     */
    private View netPasswordPanel;
    private View ledPanel;
    private View aboutPanel;
    /**
     * 没有连接提示框
     */
    private StyledAlertDialog dialog = null;

    @Override
    public void onClick(View v) {
        // Stays null when a tap is refused or comes from an unknown view id, so nothing is opened.
        Class<? extends Activity> clazz = null;
        switch (v.getId()) {
            case R.id.setting_net_password_panel:
                if (isConnected() && NetworkUtil.isWifiConnected(activity)) {
                    clazz = SetNetPasswordActivity.class;
                } else {
                    showNotConnectedDialog();
                    return;
                }
                break;
            case R.id.setting_led_panel:
                if (isConnected() && NetworkUtil.isWifiConnected(activity)) {
                    clazz = LedActivity.class;
                } else {
                    showNotConnectedDialog();
                    return;
                }
                break;
            case R.id.setting_about_panel:
                clazz = AboutActivity.class;
                break;
            default:
                break;
        }

        if (clazz != null) {
            openActivity(clazz);
        }
    }

    /**
     * Counts as connected once the singleton has found a primary device; callers check Wi-Fi
     * separately.
     */
    private boolean isConnected() {
        return HyFiNetwork.getInstance().getPrimaryDevice() != null;
    }

    private void openActivity(Class<? extends Activity> clazz) {
        Intent intent = new Intent(activity, clazz);
        activity.startActivityWithAnim(intent);
    }

    private void showNotConnectedDialog() {
        // Stops dialogs from stacking on repeated taps; the dismiss listener below clears the
        // field so the next refusal builds a new dialog.
        if (dialog == null) {
            StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(activity);
            builder.setMessage(R.string.err_wifi_not_connected).setPositiveButton(R.color.comm_blue,
                R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here dialog is the callback parameter, which shadows the field; the
                        // first tab is selected before the dialog closes.
                        activity.selectTab(0);
                        dialog.dismiss();
                    }

                });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Qualified with the outer class because the parameter shadows the field.
                    SettingFragment.this.dialog = null;
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity2) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View settingView = inflater.inflate(R.layout.activity_setting2, container, false);

        // 设置项
        netPasswordPanel = settingView.findViewById(R.id.setting_net_password_panel);
        ledPanel = settingView.findViewById(R.id.setting_led_panel);
        aboutPanel = settingView.findViewById(R.id.setting_about_panel);
        netPasswordPanel.setOnClickListener(this);
        ledPanel.setOnClickListener(this);
        aboutPanel.setOnClickListener(this);

        return settingView;
    }
}
