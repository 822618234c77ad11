/*
 * Links a row's switch to the device: every toggle starts a new EntrySwitchTask carrying the
 * toggled state.
 */
package com.jaltatia.tpplc.adapter;

import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.widget.SlipButton;

class EntrySwitchListener implements SlipButton.OnCheckedChangeListener {
    /**
     * The task reads the adapter, entry and button to show the dialog, build the request and roll
     * the switch back.
     */
    final EntryAdapter adapter;
    final ScheduleEntry entry;
    final SlipButton button;

    EntrySwitchListener(EntryAdapter adapter, ScheduleEntry entry, SlipButton button) {
        this.adapter = adapter;
        this.entry = entry;
        this.button = button;
    }

    @Override
    public void onCheckedChanged(SlipButton button, boolean checked) {
        EntrySwitchTask task = new EntrySwitchTask(this, checked);
        task.execute();
    }

}
