/*
 * Feeds a list view with one row per device, showing an icon, a display name and the model. Rows
 * are recycled through a holder stored in the view's tag. Binding picks the name source by the
 * device's class and the icon by its type. The list is held by reference, so callers replace it
 * through setDevices, which also redraws.
 */
package com.jaltatia.tpplc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    /**
     * 内部类 缓存视图容器
     * 
     */
    static class DeviceViewHolder {
        ImageView icon;
        TextView name;
        TextView model;
    }

    /**
     * 格式化Mac地址显示 冒号转连线 并保持大写
     * 
     * @param mac
     */
    @SuppressLint("DefaultLocale")
    private String formatMac(String mac) {
        // if Mac is null or empty return default mac address
        if (StringUtils.isEmpty(mac)) {
            return "00-00-00-00-00-00";
        } else {
            // Each colon becomes a dash and letters are uppercased, so aa:bb:cc:dd:ee:ff shows as
            // AA-BB-CC-DD-EE-FF; null or empty input gives the all-zero dashed form above.
            return mac.replace(':', '-').toUpperCase();
        }
    }

    /**
     * 绑定视图数据
     * 
     * @param holder
     * @param device
     */
    private void bindViewHolder(DeviceViewHolder holder, Device device) {
        // A null entry leaves the recycled row showing whatever it was last bound to.
        if (device == null) {
            return;
        }

        // 显示型号
        holder.model.setText(device.getModel());

        // 判断是主设备 次设备还是AP设备
        if (device instanceof PlcDevice) {
            // 设备名称
            PlcDevice plcDevice = (PlcDevice) device;
            // PLC devices are named from their own raw MAC, unformatted.
            holder.name.setText(plcDevice.resolveName(context, device.getMac()));

        } else if (device instanceof HyFiDevice) {

            // 设备名称
            // 没有Mac地址时使用PLC Mac地址
            HyFiDevice hyfiDevice = (HyFiDevice) device;
            // A HyFi device falls back to its PLC MAC only when its own MAC is null or empty, and
            // the result is always dash-formatted before naming.
            String mac = device.getMac();
            if (StringUtils.isEmpty(mac)) {
                mac = hyfiDevice.getPlcMac();
            }
            // 格式化MAC地址显示
            mac = formatMac(mac);
            holder.name.setText(device.resolveName(context, mac));

        } else {

            // 设备名称
            holder.name.setText(device.resolveName(context, device.getMac()));
        }

        // 设置默认图标
        switch (device.getType()) {
            // A visible PLC device gets the wired icon; an invisible one has no break and falls
            // through to OTHERS, so it gets the generic icon.
            case PLC:
                if (device.isVisible()) {
                    holder.icon.setBackgroundResource(R.drawable.device_wired_normal);
                    break;
                }
            case OTHERS:
                holder.icon.setBackgroundResource(R.drawable.device_other_normal);
                break;
            case PAP:
                holder.icon.setBackgroundResource(R.drawable.device_wireless_normal);
                break;
            // Other types keep the icon the recycled row already had.
            default:
                break;
        }
    }

    private Context context;
    private List<Device> devices = new ArrayList<Device>();

    public DeviceAdapter(Context context, List<Device> devices) {
        super();
        this.context = context;
        this.devices = devices;

    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (devices != null) {

            return devices.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;

        if (devices != null) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < getCount()) {
                obj = devices.get(position);
            }
        }

        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setDevices.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceViewHolder holder = null;
        // Only a new view is inflated and looked up; a recycled one carries its holder in its tag,
        // which saves the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_device, null);
            holder = new DeviceViewHolder();
            holder.icon = convertView.findViewById(R.id.device_image);
            holder.name = convertView.findViewById(R.id.device_name);
            holder.model = convertView.findViewById(R.id.device_model);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // 绑定数据
        Device device = devices.get(position);

        bindViewHolder(holder, device);

        return convertView;
    }
}
