/*
 * Holds a schedule switch, an off type and a list of ScheduleEntry items with unique indexes.
 * fromJson reads the switch, the optional off type and the entries array, and adds each parsed
 * entry through addEntry.
 */
package com.jaltatia.tpplc.core2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSchedule implements Serializable {
    private boolean enabled;
    private List<ScheduleEntry> entries;
    private int offType;

    public WifiSchedule() {
        entries = new ArrayList<>();
    }

    public static WifiSchedule fromJson(String json) throws JSONException {
        WifiSchedule wifiSchedule = new WifiSchedule();
        JSONObject jsonObject = new JSONObject(json);

        // "enabled" and "entries" are required and throw JSONException when missing; only an
        // enabled value of 1 switches the schedule on.
        int enabled = jsonObject.getInt("enabled");
        wifiSchedule.setEnabled(1 == enabled);

        // optInt gives 0 when "offtype" is absent.
        int offType = jsonObject.optInt("offtype");
        wifiSchedule.setOffType(offType);

        JSONArray jsonArray = jsonObject.getJSONArray("entries");
        for (int i = 0; i < jsonArray.length(); i++) {
            ScheduleEntry entry = ScheduleEntry.fromJson(jsonArray.getJSONObject(i).toString());
            if (entry != null)
                wifiSchedule.addEntry(entry);
        }
        return wifiSchedule;
    }

    public void setOffType(int offType) {
        this.offType = offType;
    }

    /**
     * Drops null and any entry whose index is already in the list, keeping the first one; adding
     * indexes 1, 2, 1 leaves two entries. The check is a linear scan.
     */
    public void addEntry(ScheduleEntry entry) {
        if (entry == null)
            return;

        boolean hasThisEntry = false;
        for (int i = 0; i < entries.size(); i++) {
            if (entry.getIndex() == entries.get(i).getIndex()) {
                hasThisEntry = true;
                break;
            }
        }
        if (!hasThisEntry)
            entries.add(entry);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the index check in
     * addEntry.
     */
    public List<ScheduleEntry> getEntries() {
        return entries;
    }
}
