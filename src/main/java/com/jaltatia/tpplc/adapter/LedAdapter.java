/*
 * Lists devices with one LED on/off switch each, binding the name and current LED state from the
 * device model and sending toggles to the device. Rows are recycled through a holder stored in the
 * tag. Each bind attaches a fresh switch listener that starts an AsyncTask. The task shows a
 * shared loading dialog that cannot be cancelled and calls the device's applyLedState off the UI
 * thread. On failure it flips the switch back and shows the error as a toast. The device list is
 * held by reference and replaced through setDevices.
 */
package com.jaltatia.tpplc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class LedAdapter extends BaseAdapter {
    /**
     * 缓存视图容器
     * 
     */
    static class LedViewHolder {
        TextView nameView;
        SlipButton switchButton;
    }

    private Context context;

    /**
     * 当前显示的设备
     */
    private List<Device> devices = new ArrayList<Device>();

    /**
     * 加载中
     */
    private LoadingDialog loadingDialog;

    public LedAdapter(Context context, List<Device> devices) {
        super();
        this.context = context;
        this.devices = devices;
        // The dialog cannot be cancelled, so it stays up until the task's result dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(R.string.title_waiting);
        }
    }

    /**
     * 获取设备
     * 
     * @param position
     * @return
     */
    public Device getDevice(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (devices != null) {
            if (position >= 0 && position < getCount()) {
                return devices.get(position);
            }
        }
        return null;
    }

    /**
     * 设置设备列表
     * 
     * @param devices
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    private String formatMac(String mac) {
        // if Mac is null or empty return default mac address
        if (StringUtils.isEmpty(mac)) {
            return "00-00-00-00-00-00";
        } else {
            // For example aa:bb:cc:dd:ee:ff becomes AA-BB-CC-DD-EE-FF; null or empty input gives
            // the all-zero dashed form.
            return mac.replace(':', '-').toUpperCase();
        }
    }

    /**
     * 绑定设备数据
     * 
     * @param holder
     */
    private void bindViewHolder(final int position, LedViewHolder holder) {
        // 获取设备
        final Device device = getDevice(position);
        // Nothing is bound for a missing device, so the recycled row keeps its previous name and
        // switch.
        if (device == null || holder == null) {
            return;
        }

        // 绑定设备数据
        if (device instanceof PlcDevice) {
            // The order of the instanceof checks decides which branch a device takes: PlcDevice
            // first, then HyFiDevice, then NetworkDevice.
            PlcDevice plcDevice = (PlcDevice) device;
            // 设备名称
            holder.nameView.setText(plcDevice.resolveName(context, device.getMac()));

            holder.switchButton.setCheck(plcDevice.isLedOn());
        } else if (device instanceof HyFiDevice) {

            HyFiDevice hyfiDevice = (HyFiDevice) device;
            holder.switchButton.setCheck(hyfiDevice.isLedOn());

            // 设备名称
            // HyFi优先使用PLC Mac地址
            String mac = hyfiDevice.getPlcMac();
            if (StringUtils.isEmpty(mac)) {
                mac = device.getMac();
            }
            // 格式化MAC地址显示
            mac = formatMac(mac);
            holder.nameView.setText(device.resolveName(context, mac));
        } else if (!(device instanceof NetworkDevice)) {
            // Devices outside the three known kinds get a name but no LED state.
            holder.nameView.setText(device.resolveName(context, device.getMac()));
        } else {
            NetworkDevice networkDevice = (NetworkDevice) device;
            holder.nameView.setText(networkDevice.resolveName(context, device.getMac()));
            // 显示Led状态
            holder.switchButton.setCheck(networkDevice.isLedOn());
        }

        // 更新LED开关
        holder.switchButton.setOnCheckedChangeListener(new SlipButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(SlipButton button, boolean checked) {
                // The captured device is the one bound now, so a recycled row toggles its current
                // device.
                switchDevice(device, button, checked);
            }
        });
    }

    /**
     * 打开和关闭一个设备的Led
     * 
     * @param button
     * @param checked
     */
    private void switchDevice(final Device device, final SlipButton button, final boolean checked) {

        // 显示加载中提示
        // 向设备修改Led状态
        AsyncTask<Void, Void, ApiResult> updateTask = new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before the request and dismissed in onResult whatever the
                // outcome.
                loadingDialog.show();
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                onResult(result);
            }

            private void onResult(ApiResult result) {
                loadingDialog.dismiss();
                // On success nothing more is done; the switch already shows the state the user
                // set.
                if (!result.isSuccess()) {
                    // Reverts the switch to its state before the toggle.
                    button.setCheck(!checked);
                    // 提示错误
                    String errorMessage = result.getErrorMessage(context);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.showToastText(context, errorMessage);
                    }
                    return;
                }
            }

            @Override
            protected ApiResult doInBackground(Void... params) {
                return runInBackground(params);
            }

            private ApiResult runInBackground(Void... params) {
                // Returned unchanged when the device matches neither branch, so no request is
                // sent.
                ApiResult result = new ApiResult();

                // HyFi and network devices are tested before PlcDevice here, the reverse of the
                // binding order.
                if (device instanceof HyFiDevice || device instanceof NetworkDevice) {
                    NetworkDevice networkDevice = (NetworkDevice) device;
                    result = networkDevice.applyLedState(checked, context);
                } else if (device instanceof PlcDevice) {
                    PlcDevice plcDevice = (PlcDevice) device;
                    result = plcDevice.applyLedState(checked, context);
                }

                return result;
            }
        };

        // 执行操作
        updateTask.execute();

    }

    @Override
    public int getCount() {
        if (devices != null) {

            return devices.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LedViewHolder holder = null;
        if (convertView == null) {
            // Only a new row is inflated and looked up; recycled rows reuse the holder in their
            // tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_led, null);
            holder = new LedViewHolder();
            holder.nameView = convertView.findViewById(R.id.device_name);
            holder.switchButton = convertView.findViewById(R.id.led_switch);
            convertView.setTag(holder);
        } else {
            holder = (LedViewHolder) convertView.getTag();
        }

        // 绑定数据
        bindViewHolder(position, holder);

        return convertView;
    }
}
