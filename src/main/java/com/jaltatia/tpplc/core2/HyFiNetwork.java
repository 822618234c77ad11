/*
 * Keeps one process-wide picture of the network: a list of HyFi devices, a list of PLC devices and
 * an optional primary device. setDevices and setPlcDevices fill the lists. filterDevices builds
 * the list handed to callers by putting the HyFi devices first, folding each PAP PLC entry into
 * the HyFi device that owns it, and appending the other PLC devices. getDeviceList and
 * getPlcDevices return the stored lists themselves, and apart from getInstance nothing here is
 * synchronized.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

/**
 * 类描述: 网络拓扑数据保存<br/>
 */
public class HyFiNetwork {

    /**
     * Volatile so the double-checked lock in getInstance never publishes a half-built instance.
     */
    private volatile static HyFiNetwork instance;
    private HyFiDevice primaryDevice;
    private List<HyFiDevice> devices = new ArrayList<HyFiDevice>();
    private List<PlcDevice> plcDevices = new ArrayList<PlcDevice>();

    /**
     * Refuses a second construction once the singleton exists.
     */
    private HyFiNetwork() {
        if (instance != null)
            throw new IllegalStateException("Already initialized.");
    }

    /**
     * 判断设备是否已在列表中
     *
     * @param plcDevice
     * @return 列表中的位置，不存在时为-1
     */
    private int indexOfPlc(PlcDevice plcDevice) {
        // Matches by exact, case-sensitive MAC equality, unlike findDevice, which ignores case.
        if (plcDevice != null && plcDevices != null) {
            for (int i = 0; i < plcDevices.size(); i++) {
                PlcDevice p = plcDevices.get(i);
                if (p.getMac().equals(plcDevice.getMac()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * 获取HyFiNetwork单实例.
     *
     * @return HyFiNetwork
     */
    public static HyFiNetwork getInstance() {

        if (instance == null) {
            synchronized (HyFiNetwork.class) {
                if (instance == null) {
                    instance = new HyFiNetwork();
                }
            }
        }
        return instance;
    }

    /**
     * Works on copies of both lists, so their membership never changes, but matched HyFi devices
     * are updated in place. With no HyFi devices the result is empty even if PLC devices exist.
     * When isDisplay is true only visible non-PAP PLC devices are kept; listDevices passes false.
     */
    private List<Device> filterDevices(Context context, boolean isDisplay) {
        List<Device> both = new ArrayList<Device>();
        List<HyFiDevice> currHyfis = new ArrayList<HyFiDevice>();
        currHyfis.addAll(devices);
        List<PlcDevice> currPlcs = new ArrayList<PlcDevice>();
        currPlcs.addAll(plcDevices);

        // result add hyfi devices
        if (currHyfis.size() > 0) {
            for (Device hyfi : currHyfis) {
                both.add(hyfi);
            }
        } else {
            return both;
        }

        // add plug with no hyfi
        if (currPlcs.size() > 0) {
            Device curr = null;
            // merge PAP into hyfi devices
            for (int i = 0; i < currPlcs.size(); i++) {

                curr = currPlcs.get(i);
                if (Device.DeviceType.PAP == curr.getType()) {
                    for (HyFiDevice h : currHyfis) {
                        if (h.hasPlc(currPlcs.get(i).getMac())) {
                            // A serial number already on the HyFi device wins over the PLC one.
                            if (StringUtils.isEmpty(h.getSerialNumber())) {
                                h.setSerialNumber(currPlcs.get(i).getSerialNumber());
                            }
                            h.updateFrom(currPlcs.get(i));
                            // A PAP entry merges into the first HyFi device whose child MAC
                            // matches and is never listed by itself; one with no match is dropped.
                            break;
                        }
                    }
                } else {
                    if (!isDisplay || currPlcs.get(i).isVisible()) {
                        both.add(currPlcs.get(i));
                    }
                }
            }
        }

        // Returns a fresh list that callers may change freely.
        List<Device> devices = new ArrayList<Device>();
        devices.addAll(both);
        return devices;
    }

    /**
     * 判断设备是否已在列表中
     *
     * @param hyFiDevice
     * @return 列表中的位置，不存在时为-1
     */
    private int indexOfDevice(HyFiDevice hyFiDevice) {
        // Same exact MAC match as indexOfPlc, applied to the HyFi list.
        if (hyFiDevice != null && devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                HyFiDevice d = devices.get(i);
                if (d.getMac().equals(hyFiDevice.getMac()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Looks first for a HyFi device owning the PLC MAC, then for a PLC device with that MAC, both
     * ignoring case, and searches only when the HyFi list is non-empty. With no match it logs and
     * returns a new PlcDevice holding just the MAC, which is added to neither list.
     */
    public Device findDevice(String plcMac) {
        if (plcMac != null && devices.size() > 0) {
            for (HyFiDevice device : devices) {
                if (device.hasPlc(plcMac))
                    return device;
            }
            for (PlcDevice plcDevice : plcDevices) {
                if (plcDevice.getMac().equalsIgnoreCase(plcMac))
                    return plcDevice;
            }
        }
        Logger.error("HyFiNetwork", "can find plc device: " + plcMac);
        Device d = new PlcDevice();
        d.setMac(plcMac);
        return d;
    }

    public List<Device> listDevices(Context context) {
        return filterDevices(context, false);
    }

    /**
     * Returns null for a null or empty list. Each device is keyed by its name, resolved from a PLC
     * MAC, and by its PLC signal; for a HyFi device both come from its child. Any element that is
     * not a HyFiDevice must be a PlcDevice.
     */
    public List<Device> sortDevices(Context context, List<Device> devices) {
        if (devices == null || devices.size() == 0) {
            return null;
        }

        int size = devices.size();
        int[] signals = new int[size];
        String[] names = new String[size];
        for (int j = 0; j < size; j++) {
            if (devices.get(j) instanceof HyFiDevice) {
                names[j] = devices.get(j).resolveName(context, ((HyFiDevice) devices.get(j)).getPlcDevice().getMac());
                signals[j] = ((HyFiDevice) devices.get(j)).getPlcDevice().getSignal();
            } else {
                names[j] = devices.get(j).resolveName(context, ((PlcDevice) devices.get(j)).getMac());
                signals[j] = ((PlcDevice) devices.get(j)).getSignal();
            }
        }

        // Bubble sort over the parallel key arrays only; the devices are matched back afterwards.
        // An adjacent pair is swapped when StringUtils.compareWithRank returns 2 for it.
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size - i - 1; j++) {
                if (2 == StringUtils.compareWithRank(signals[j], names[j], signals[j + 1], names[j + 1])) {
                    int temp = signals[j];
                    String tempName = names[j];
                    signals[j] = signals[j + 1];
                    names[j] = names[j + 1];
                    signals[j + 1] = temp;
                    names[j + 1] = tempName;
                }
            }
        }

        // Maps the sorted keys back to devices, taking for each position the first device not yet
        // taken whose name and signal match.
        List<Device> orderDevs = new ArrayList<Device>();
        // Example: sorted keys (B, 80) then (A, 40) over the input [A/40, B/80] take B/80 at j = 1
        // first, then A/40 at j = 0. Devices with identical keys come out in their input order.
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (orderDevs.contains(devices.get(j))) {
                    continue;
                }
                if (devices.get(j) instanceof HyFiDevice) {
                    if (names[i].equals(devices.get(j).resolveName(context, ((HyFiDevice) devices.get(j)).getPlcDevice().getMac()))
                            && signals[i] == ((HyFiDevice) devices.get(j)).getPlcDevice().getSignal()) {
                        orderDevs.add(devices.get(j));
                        break;
                    }
                } else {
                    if (names[i].equals(devices.get(j).resolveName(context, ((PlcDevice) devices.get(j)).getMac()))
                            && signals[i] == ((PlcDevice) devices.get(j)).getSignal()) {
                        orderDevs.add(devices.get(j));
                        break;
                    }
                }
            }
        }
        return orderDevs;
    }

    /**
     * Does nothing when the HyFi list is empty, even for a PLC device. Any exception is printed
     * and swallowed, leaving whatever removals already happened.
     */
    public void removeDevice(Device device) {
        if (device == null) {
            return;
        }
        if (devices != null && devices.size() > 0) {
            try {
                if (device instanceof HyFiDevice) {
                    HyFiDevice hyfi = (HyFiDevice) device;

                    // Remove current hyfi device from "devices"
                    int idx = indexOfDevice(hyfi);
                    if (idx != -1)
                        devices.remove(idx);

                    // Remove plc devices from "plcDevices" whose ip is current hyfi's ip.
                    for (int i = 0; i < plcDevices.size(); i++) {
                        PlcDevice plc = plcDevices.get(i);
                        // Every PLC entry with the same IP as the removed HyFi device is removed;
                        // a HyFi device passes its IP to its child through setIp.
                        if ((plc.getIp() != null) && plc.getIp().equals(hyfi.getIp())) {
                            plcDevices.remove(i);
                            // Steps back so the element that shifted into slot i is checked too.
                            i--;
                        }
                    }

                } else if (device instanceof PlcDevice) {
                    PlcDevice plc = (PlcDevice) device;

                    int idx = indexOfPlc(plc);
                    if (idx != -1)
                        plcDevices.remove(idx);
                    else if (devices != null) {
                        // Remove the hyfi device has the plc but without consider hyfi's ip.
                        for (int i = 0; i < devices.size(); i++) {
                            // Only the first HyFi device whose child matches is removed.
                            if (devices.get(i).hasPlc(plc.getMac())) {
                                devices.remove(i);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置主设备.
     *
     * @param currDevice 当前主设备
     */
    public void setPrimaryDevice(HyFiDevice currDevice) {
        this.primaryDevice = currDevice;
    }

    /**
     * 设置多个HyFi设备.
     *
     * @param devices HyFi设备集合
     */
    public void setDevices(List<HyFiDevice> devices) {
        // Keeps the caller's list itself, so later removals and clears act on that list.
        this.devices = devices;
    }

    public List<HyFiDevice> getDeviceList() {
        return devices;
    }

    /**
     * 设置Plc设备群.
     *
     * @param plcDevices Plc设备群
     */
    public void setPlcDevices(List<PlcDevice> plcDevices) {
        // Null or empty input is ignored and the stored list kept. An empty stored list is
        // replaced by the caller's list. Otherwise each incoming device found by equals updates
        // the stored one in place, and the rest are appended.
        if (plcDevices != null && plcDevices.size() > 0) {
            if (this.plcDevices != null && this.plcDevices.size() > 0) {
                for (PlcDevice dev : plcDevices) {
                    int idx = this.plcDevices.indexOf(dev);
                    if (-1 == idx) {
                        this.plcDevices.add(dev);
                    } else {
                        PlcDevice holder = this.plcDevices.get(idx);
                        holder.updateFrom(dev);
                    }
                }
            } else {
                this.plcDevices = plcDevices;
            }
        }
    }

    /**
     * 获取当前网络主设备.
     *
     * @return Device 当前主设备
     */
    public HyFiDevice getPrimaryDevice() {
        // Without an explicit primary device the first HyFi device stands in; null when there are
        // none.
        if (primaryDevice != null)
            return primaryDevice;

        if (devices != null && devices.size() > 0) {
            return devices.get(0);
        } else {
            return null;
        }
    }

    /**
     * Clears the HyFi devices and the primary device but keeps the PLC list.
     */
    public void clearDevices() {
        if (devices != null) {
            devices.clear();
        }
        primaryDevice = null;
    }

    public void clearAll() {
        devices.clear();
        plcDevices.clear();
        primaryDevice = null;
    }

    public List<PlcDevice> getPlcDevices() {
        return plcDevices;
    }

    public void clearPlcDevices() {
        if (plcDevices != null) {
            plcDevices.clear();
        }
    }

    /**
     * Unlike clearAll, keeps the primary device.
     */
    public void reset() {
        if (this.devices != null) {
            this.devices.clear();
        }
        if (this.plcDevices != null) {
            this.plcDevices.clear();
        }
    }
}
