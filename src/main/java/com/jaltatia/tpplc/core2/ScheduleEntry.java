/*
 * Describes one entry of a weekly schedule: an index, an on/off flag, start and end hours, and a
 * byte whose low seven bits mark the days it repeats on. fromJson parses entries from JSON.
 * toFullJson, toSettingsJson and toKeyJson serialise them, and all three go through buildJson with
 * a mode code. describeDays and formatTimeRange turn the fields into display text, while setDay
 * and getDaysOfWeek write and read single day bits.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;

import com.jaltatia.tpplc.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleEntry implements Serializable {
    private int index;
    private boolean enabled;
    private int startTime;
    private int endTime;
    private byte weekMap;   //低7位

    public static ScheduleEntry copyOf(ScheduleEntry original) {
        if (original == null)
            return null;

        ScheduleEntry result = new ScheduleEntry();
        result.index = original.index;
        result.enabled = original.enabled;
        result.startTime = original.startTime;
        result.endTime = original.endTime;
        result.weekMap = original.weekMap;
        return result;
    }

    public static ScheduleEntry fromJson(String json) throws JSONException {
        ScheduleEntry scheduleEntry = new ScheduleEntry();
        JSONObject jsonObject = new JSONObject(json);
        scheduleEntry.setIndex(jsonObject.getInt("index"));
        // Only a value of 1 counts as enabled; 0 or any other number gives false.
        scheduleEntry.setEnabled(1 == jsonObject.getInt("enabled"));
        scheduleEntry.setStartTime(jsonObject.getInt("stime"));
        scheduleEntry.setEndTime(jsonObject.getInt("etime"));
        // The cast keeps only the low eight bits of the parsed number.
        scheduleEntry.setWeekMap((byte) jsonObject.getInt("weekmap"));
        return scheduleEntry;
    }

    /**
     * 转换对象的json表示.
     * @param keyData 转换关键值还是配置项
     * @return json对象
     */
    private JSONObject buildJson(int keyData) {
        // Mode 2 writes only index, mode 1 writes index plus all settings, and any other value
        // such as 0 writes the settings without index.
        JSONObject result = new JSONObject();
        try {
            if (keyData == 2) {
                result.put("index", index);
            } else {
                if (keyData == 1)
                    result.put("index", index);
                result.put("enabled", enabled ? 1 : 0);
                result.put("stime", startTime);
                result.put("etime", endTime);
                result.put("weekmap", weekMap);
            }
        } catch (JSONException e) {
            // A failed put is logged and the partly filled object is still returned.
            e.printStackTrace();
        }
        return result;
    }

    public int getIndex() {
        return index;
    }

    public String describeDays(Context context) {
        if (isEveryday()) {
            return context.getString(R.string.date_everyday);
        } else {
            boolean[] daysOfWeek = getDaysOfWeek();

            //显示指定哪几天
            boolean selected = false;
            StringBuilder sb = new StringBuilder();
            // The date_tips array is indexed by bit position, so its order must match the day
            // bits, bit 0 first.
            String[] dateTips = context.getResources().getStringArray(R.array.date_tips);
            for (int i = 0; i < daysOfWeek.length; i++) {
                if (daysOfWeek[i]) {
                    selected = true;
                    sb.append(dateTips[i]);
                    sb.append('/');
                }
            }

            // Removes the trailing slash: for days 0 and 2 the builder holds "A/C/" and becomes
            // "A/C", with A and C the first and third names. When no bit is set the no_repeat text
            // is shown instead.
            if (selected)
                sb.delete(sb.lastIndexOf("/"), sb.length());
            else
                sb.append(context.getString(R.string.no_repeat));
            return sb.toString();
        }
    }

    public void setWeekMap(byte weekMap) {
        this.weekMap = weekMap;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Indexes outside 0 to 6 are ignored. Index 3 gives mask 0x08, which is ORed in to select the
     * day or cleared with the inverted mask to deselect it.
     */
    public void setDay(int index, boolean checked) {
        if (index < 0 || index > 6)
            return;
        byte mask = (byte) ((0x01 << index) & 0xff);
        if (checked) {
            weekMap |= mask;
        } else {
            weekMap &= ~mask;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public String formatTimeRange() {
        // For start 8 and end 18 this yields "08:00--18:00".
        return String.format("%02d:00--%02d:00", startTime, endTime);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ScheduleEntry) {
            ScheduleEntry o2 = (ScheduleEntry) o;
            // Index and enabled are not compared, so two entries with the same hours and days are
            // equal even in different slots.
            return o2.startTime == startTime
                    && o2.endTime == endTime
                    && o2.weekMap == weekMap;
        }
        return false;
    }

    public boolean[] getDaysOfWeek() {
        boolean[] selectedMap = new boolean[7];
        for (byte i = 0; i < 7; i++) {
            // Bit i maps to element i; for weekMap 0x05, elements 0 and 2 are true.
            selectedMap[i] = (byte) ((weekMap >> i) & 0x01) == 1;
        }
        return selectedMap;
    }

    public boolean isEveryday() {
        // Accepts both the seven day bits 0x7f and all eight bits set, so an extra eighth bit
        // still counts as every day.
        return weekMap == 0x7f || weekMap == (byte) 0xff;
    }

    /**
     * 完整的json, 包含所有的项目
     * @return json数据
     */
    public JSONObject toFullJson() {
        return buildJson(1);
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals compares, so equal entries hash alike; start 8, end 18 and
        // weekMap 0x1f give 10 + 31 = 41.
        return this.endTime - this.startTime + this.weekMap;
    }

    /**
     * json数据, 只包含开关配置项目
     * @return json数据
     */
    public JSONObject toSettingsJson() {
        return buildJson(0);
    }

    /**
     * json数据, 只包含唯一主键
     * @return json数据
     */
    public JSONObject toKeyJson() {
        return buildJson(2);
    }
}
