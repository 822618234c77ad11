/*
 * Lists the schedule entries of one network device and lets each be switched on or off, or
 * selected for bulk actions in edit mode. In normal mode every row shows a switch whose listener
 * sends the change to the device through EntrySwitchListener and EntrySwitchTask. In edit mode
 * rows show a checkbox backed by checkedStates, keyed by position. setEntries, setEditMode and
 * setAllChecked all rebuild that map to hold exactly one value per current row before redrawing,
 * and the binding code relies on this.
 */
package com.jaltatia.tpplc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryAdapter extends BaseAdapter {
    /**
     * 缓存视图容器
     *
     */
    static class EntryViewHolder {
        private TextView time;
        private TextView repeat;
        private CheckBox checkBox;
        private SlipButton enableSwitch;
    }

    /**
     * Row layout chosen by the caller; it must contain the entry_time, entry_repeat, entry_check
     * and entry_enable views.
     */
    private int layoutId;
    private List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();

    private boolean editMode = false;

    /**
     * Maps a position to its selected state; because it stores positions rather than entries, it
     * must be rebuilt whenever the list changes.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * Package-visible, like loadingDialog and device, because EntrySwitchTask reads these through
     * the listener's adapter reference.
     */
    Context context;

    LoadingDialog loadingDialog;

    NetworkDevice device;


    /**
     * @param context
     */
    public EntryAdapter(Context context, NetworkDevice device, List<ScheduleEntry> entries, int layoutId) {
        this.context = context;
        this.device = device;
        this.entries = entries;
        this.layoutId = layoutId;
        loadingDialog = new LoadingDialog(context);
    }

    private void bindViewHolder(final int position, EntryViewHolder holder) {
        final ScheduleEntry entry = getEntry(position);
        if (entry == null) {
            return;
        }

        // 设置开始结束时间
        holder.time.setText(entry.formatTimeRange());

        // 设置重复天数
        holder.repeat.setText(entry.describeDays(context));

        // 根据模式显示开关或者选择框
        holder.enableSwitch.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // Switch and checkbox are mutually exclusive: exactly one is visible in each mode.
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 配置开关
        holder.enableSwitch.setCheck(entry.isEnabled());
        // Rebinding replaces the listener, so toggles on a recycled row act on the entry at this
        // position.
        bindSwitch(position, holder.enableSwitch);

        // 如果为编辑模式
        if (editMode) {
            // Precondition: checkedStates has a value for this position, which the resets supply;
            // unboxing a missing key throws NullPointerException.
            boolean selected = checkedStates.get(position).booleanValue();
            // 复用的视图仍带着上一位置的监听器，先移除再设置选中状态
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes to the position captured at bind time, which keeps the map in step
                    // without a redraw.
                    checkedStates.put(position, isChecked);
                }
            });
        }

    }

    private void bindSwitch(int position, SlipButton enableSwitch) {
        final ScheduleEntry entry = getEntry(position);
        if (entry == null || enableSwitch == null) {
            return;
        }

        // Each entry gets a listener carrying this adapter, so the background task can reach the
        // dialog, context and device.
        enableSwitch.setOnCheckedChangeListener(new EntrySwitchListener(this, entry, enableSwitch));

    }

    /**
     * Rebuilds the map with keys 0 to getCount()-1, all set to checked; with three entries and
     * true it holds {0=true, 1=true, 2=true}. Callers must redraw afterwards.
     */
    @SuppressLint("UseSparseArrays")
    private void resetChecked(boolean checked) {
        if (checkedStates != null) {
            checkedStates.clear();
        } else {
            checkedStates = new HashMap<Integer, Boolean>();
        }

        int count = getCount();
        for (int i = 0; i < count; i++) {
            checkedStates.put(i, checked);
        }
    }

    public ScheduleEntry getEntry(int position) {
        ScheduleEntry obj = null;

        if (entries != null) {
            if (position >= 0 && position < getCount()) {
                obj = entries.get(position);
            }
        }
        return obj;
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void setEntries(List<ScheduleEntry> entries) {
        this.entries = entries;
        resetChecked(false);
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        resetChecked(false);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        setAllChecked(false);
    }

    public void setAllChecked(boolean checked) {
        resetChecked(checked);
        notifyDataSetChanged();
    }

    public void toggleChecked(int position) {
        if (position >= 0 && position < getCount()) {
            // Assumes the key exists, as it does after any reset; the bounds test only skips
            // positions outside the list.
            boolean checked = !checkedStates.get(position);
            checkedStates.put(position, checked);
            notifyDataSetChanged();
        }
    }

    public List<ScheduleEntry> getCheckedEntries() {
        List<ScheduleEntry> result = new ArrayList<ScheduleEntry>();

        // Order follows HashMap iteration, which need not match list order; getEntry skips keys
        // past the end of the list.
        for (Map.Entry<Integer, Boolean> state : checkedStates.entrySet()) {
            if (state.getValue().booleanValue()) {
                // 如果判断没有越界
                ScheduleEntry schedule = getEntry(state.getKey().intValue());
                if (schedule != null) {
                    result.add(schedule);
                }
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        if (entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryViewHolder holder = null;
        // Inflates the caller's layout only for a new row; recycled rows reuse the holder stored
        // in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new EntryViewHolder();
            holder.time = convertView.findViewById(R.id.entry_time);
            holder.repeat = convertView.findViewById(R.id.entry_repeat);
            holder.checkBox = convertView.findViewById(R.id.entry_check);
            holder.enableSwitch = convertView.findViewById(R.id.entry_enable);
            convertView.setTag(holder);
        } else {
            holder = (EntryViewHolder) convertView.getTag();
        }

        // 绑定数据
        bindViewHolder(position, holder);

        return convertView;
    }
}
