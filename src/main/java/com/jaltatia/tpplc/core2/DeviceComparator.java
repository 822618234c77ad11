/*
 * Orders devices for display. HyFi devices come before PLC devices. Within one kind, devices sort
 * by the first word of the model, with names as the tie-break. Pairs of any other kinds compare as
 * 0.
 */
package com.jaltatia.tpplc.core2;

import android.annotation.SuppressLint;

import java.util.Comparator;

@SuppressLint("DefaultLocale")
public class DeviceComparator implements Comparator {

    public int compareDevices(Device l, Device r) {
        if (l instanceof HyFiDevice && r instanceof PlcDevice) {
            return -1;
        } else if (l instanceof PlcDevice && r instanceof HyFiDevice) {
            return 1;
        } else if (l instanceof HyFiDevice && r instanceof HyFiDevice || l instanceof PlcDevice && r instanceof PlcDevice) {
            String lPrefix = l.getModel().trim().split(" ")[0];
            String rPrefix = r.getModel().trim().split(" ")[0];
            if (lPrefix.equalsIgnoreCase(rPrefix)) {
                return l.getName().compareToIgnoreCase(r.getName());
            } else {
                // When one prefix is the other plus one trailing character, the longer one sorts
                // first: "TL-PA4010P" precedes "TL-PA4010". Otherwise prefixes sort in reverse
                // order ignoring case, so "TL-WPA" precedes "TL-PA".
                if (lPrefix.length() - rPrefix.length() == 1 && lPrefix.substring(0, lPrefix.length() - 1).equalsIgnoreCase(rPrefix)) {
                    return -1;
                } else if (rPrefix.length() - lPrefix.length() == 1 && rPrefix.substring(0, rPrefix.length() - 1).equalsIgnoreCase(lPrefix)) {
                    return 1;
                } else {
                    return rPrefix.compareToIgnoreCase(lPrefix);
                }
            }
        }
        return 0;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareDevices((Device) object1, (Device) object2);
    }
}
