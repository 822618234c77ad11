/*
 * Form for adding one Wi-Fi schedule entry or editing an existing one, chosen by whether the
 * launching intent carries a "schedule" extra. Two cyclic wheels pick a start hour from 0 to 23
 * and an end hour from 1 to 24, seven check boxes pick the days, and only one wheel panel is open
 * at a time. onCreate runs initData, initViews and fillForm in that order, because fillForm reads
 * the loaded entry and the wheel adapters. On Done the form is validated into editingSchedule and
 * sent on a worker thread. A successful save is followed by a refetch of the device schedule, and
 * the screen closes only when that refetch succeeds.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.AnimationUtil;
import com.jaltatia.tpplc.widget.ArrayWheelAdapter;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.OnWheelChangedListener;
import com.jaltatia.tpplc.widget.WheelAdapter;
import com.jaltatia.tpplc.widget.WheelView;

import java.util.Locale;

public class WifiScheduleEditActivity extends BaseActivity implements View.OnClickListener {

    private static final String tag = WifiScheduleEditActivity.class.getName();
    /*****************data start******************************/
    private NetworkDevice apDevice;
    /**
     * Entry passed in for editing, null for a new one; validateForm compares the form against it
     * to catch an unchanged form.
     */
    private ScheduleEntry schedule;
    /**
     * Entry built from the form by validateForm; it is created on the first valid Done, reused on
     * later presses, and is what sendSchedule sends.
     */
    private ScheduleEntry editingSchedule;
    /**
     * Stays true unless the intent extras contain the key "schedule"; an intent without extras
     * counts as new.
     */
    private boolean isNew = true;
    /*****************data end*******************************/

    /*****************ui start*******************************/
    private View backButton;
    private TextView titleText;
    private View doneButton;
    private View startTimePanel;
    private View startTimePicker;
    private TextView startTimeText;
    private WheelView startWheel;
    private View endTimePanel;
    private View endTimePicker;
    private TextView endTimeText;
    private WheelView endWheel;
    private WheelAdapter startAdapter;
    private WheelAdapter endAdapter;
    private CheckBox sundayBox;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;
    /*****************ui end*******************************/

    private LoadingDialog loadingDialog;
    /**
     * Both start true and are cleared by fillForm once the wheels are placed; the wheel change
     * listeners read them.
     */
    private boolean startFirstChange = true;
    private boolean endFirstChange = true;
    /**
     * Any day toggle enables Done. It is attached only at the end of fillForm, so the initial
     * checks made there do not count as changes.
     */
    private CheckBox.OnCheckedChangeListener dayChangeListener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            doneButton.setEnabled(true);
        }
    };
    // 256: schedule saved, 258: schedule reloaded
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // obj is cast before the switch; both codes carry an ApiResult.
            ApiResult result = (ApiResult) message.obj;

            switch (message.what) {
                case 256:
                    handleSaveResult(result);
                    break;

                case 258:
                    handleDeleteResult(result);
                    break;

                default: {
                }
            }

            return false;
        }
    });

    /**
     * Reads the current device and, when the extras contain "schedule", the entry to edit; a null
     * device is logged and the activity is finished.
     */
    private void initData() {
        AppContext appContext = (AppContext) this.getApplication();
        this.apDevice = (NetworkDevice) appContext.getCurrentDevice();

        if (apDevice == null) {
            Logger.error(tag, "mApDevice null");
            finish();
            return;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                this.isNew = !bundle.containsKey("schedule");
                if (!this.isNew) {
                    schedule = (ScheduleEntry) bundle.getSerializable("schedule");
                }
            }
        }
    }

    /**
     * Shows the waiting dialog, then on a worker thread adds editingSchedule when new or applies
     * it to the existing entry, and posts the result as message 256. After a success the dialog
     * stays up through the refetch and is hidden in handleDeleteResult.
     */
    private void sendSchedule(final ScheduleEntry sched) {
        loadingDialog.show();
        new Thread() {
            public void run() {
                ApiResult result = null;
                if (isNew) {
                    result = apDevice.addScheduleEntry(editingSchedule, WifiScheduleEditActivity.this);

                } else {
                    result = apDevice.applyScheduleEntry(editingSchedule, WifiScheduleEditActivity.this);
                }

                Message msg = handler.obtainMessage();
                msg.what = 256;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * A successful save does not close the screen yet: deleteSchedule refetches the device
     * schedule, and handleDeleteResult finishes the activity once that returns. Only the failure
     * path hides the dialog here.
     */
    private void handleSaveResult(ApiResult result) {
        if (result.isSuccess()) {
            deleteSchedule();
        } else {
            loadingDialog.hide();
            String errMsg = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showToastText(this, errMsg);
            }
        }
    }

    /**
     * Gives both wheels the same look: seven visible rows, cyclic scrolling so the last label is
     * followed by the first, a white background, three fading shadow layers and a centre
     * highlight. The new adapter is kept in startAdapter or endAdapter, which the listeners and
     * fillForm use to read labels.
     */
    private void setupWheel(final WheelView wheel, boolean end) {
        WheelAdapter adapter = new ArrayWheelAdapter<>(buildHourLabels(end));
        wheel.setAdapter(adapter);
        wheel.setVisibleItems(7);
        wheel.setCyclic(true);
        wheel.setDrawLeftTag(false);

        wheel.setValueTextSize(18.0F);
        wheel.setItemTextSize(18.0F);

        int shadowColors[] = {0xEEFFFFFF, 0xAAFFFFFF, 0x99FFFFFF};
        wheel.setDrawShadow(true);
        wheel.setShadowColors(shadowColors[0], shadowColors[1], shadowColors[2]);
        wheel.setBackgroundColor(getResources().getColor(R.color.white));

        wheel.setCenterDrawable(getResources().getDrawable(R.drawable.wheel_center_bg));

        if (end) this.endAdapter = adapter;
        else this.startAdapter = adapter;
    }

    /**
     * True when the touch lies within 30 pixels of the wheel's vertical centre, bounds excluded;
     * for a wheel 300 pixels high, y must fall between 120 and 180.
     */
    private boolean isInWheelBand(View wheel, MotionEvent ev) {
        int wheelHeight = wheel.getHeight();
        float y = ev.getY();
        int top = wheelHeight / 2 - 30;
        int bottom = wheelHeight / 2 + 30;
        return y > top && y < bottom;
    }

    /**
     * Handles the refetch after a save: success shows a toast and closes the screen, and failure
     * shows the error and leaves the form open for another try.
     */
    private void handleDeleteResult(ApiResult result) {
        loadingDialog.hide();
        if (result.isSuccess()) {
            ToastUtil.showToastRes(this, R.string.title_success);
            finish();

        } else {
            loadingDialog.hide();
            String errMsg = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showToastText(this, errMsg);
            }
        }
    }

    /**
     * Makes 24 labels. Index i reads i:00 on the start wheel (00:00 to 23:00) and (i + 1):00 on
     * the end wheel (01:00 to 24:00), so an end index is one less than its hour; for example, end
     * index 6 shows 07:00.
     */
    private String[] buildHourLabels(boolean end) {
        String[] labels = new String[24];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = end ? String.format(Locale.getDefault(), "%02d:00", i + 1) : String.format(Locale.getDefault(), "%02d:00", i);
        }
        return labels;
    }

    /**
     * Blue marks the time whose picker is open; the list colour marks a closed one.
     */
    private void setStartTextColor(boolean blue) {
        startTimeText.setTextColor(getResources().getColor(blue ? R.color.comm_blue : R.color.list_content));
    }

    private void setEndTextColor(boolean blue) {
        endTimeText.setTextColor(getResources().getColor(blue ? R.color.comm_blue : R.color.list_content));
    }

    /**
     * Binds the views, wires the click listeners and builds the wheels; the loading dialog is
     * created only if it doesn't already exist.
     */
    private void initViews() {
        this.backButton = findViewById(R.id.comm_topbar_back);
        this.titleText = findViewById(R.id.comm_topbar_title);
        this.doneButton = findViewById(R.id.comm_topbar_done);

        this.startTimePanel = findViewById(R.id.start_time_panel);
        this.startTimePicker = findViewById(R.id.start_time_picker);
        this.startTimeText = findViewById(R.id.start_time_text);
        this.startWheel = findViewById(R.id.start_time_wheel);

        this.endTimePanel = findViewById(R.id.end_time_panel);
        this.endTimePicker = findViewById(R.id.end_time_picker);
        this.endTimeText = findViewById(R.id.end_time_text);
        this.endWheel = findViewById(R.id.end_time_wheel);

        this.sundayBox = findViewById(R.id.date_sunday);
        this.mondayBox = findViewById(R.id.date_monday);
        this.tuesdayBox = findViewById(R.id.date_tuesday);
        this.wednesdayBox = findViewById(R.id.date_wednesday);
        this.thursdayBox = findViewById(R.id.date_thursday);
        this.fridayBox = findViewById(R.id.date_friday);
        this.saturdayBox = findViewById(R.id.date_saturday);

        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        startTimePanel.setOnClickListener(this);
        endTimePanel.setOnClickListener(this);

        setupWheels();

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(R.string.title_waiting);
        }
    }

    /**
     * The change listeners keep each time label in step with its wheel. The touch listeners give
     * each wheel the event first; a touch the wheel does not consume that lands in the centre band
     * toggles that picker, and returning true stops the event going further.
     */
    private void setupWheels() {
        setupWheel(this.startWheel, false);
        setupWheel(this.endWheel, true);

        startWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                startTimeText.setText(startAdapter.getItem(newValue));
                // A change made by fillForm placing the wheel does not enable Done, and every
                // later change does. This listener is already in place when fillForm runs.
                if (!startFirstChange) {
                    doneButton.setEnabled(true);
                } else
                    startFirstChange = false;
            }
        });

        // Same rule as the start wheel, using its own first-change flag.
        endWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                endTimeText.setText(endAdapter.getItem(newValue));
                if (!endFirstChange) {
                    doneButton.setEnabled(true);
                } else
                    endFirstChange = false;
            }
        });

        startWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!startWheel.onTouchEvent(event) && isInWheelBand(v, event)) {
                    toggleStartPanel();
                }
                return true;
            }
        });

        endWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!endWheel.onTouchEvent(event) && isInWheelBand(v, event)) {
                    toggleEndPanel();
                }
                return true;
            }
        });
    }

    /**
     * Places both wheels, fills their labels and sets the days. For a new entry, start index
     * wrapHour(0) = 0 shows 00:00 and end index clampEndHour(7) = 6 shows 07:00. For an existing
     * entry Done starts disabled; a start of 22 and an end of 24 place the wheels at indexes 22
     * and 23, showing 22:00 and 24:00.
     */
    private void fillForm() {
        if (isNew) {
            this.titleText.setText(R.string.title_add_schedule);
            startWheel.setCurrentItem(wrapHour(0));
            endWheel.setCurrentItem(clampEndHour(7));
        } else {
            this.titleText.setText(R.string.title_edit_schedule);
            this.doneButton.setEnabled(false);
            startWheel.setCurrentItem(wrapHour(schedule.getStartTime()));
            endWheel.setCurrentItem(clampEndHour(schedule.getEndTime()));
        }

        startTimeText.setText(startAdapter.getItem(startWheel.getCurrentItem()));
        endTimeText.setText(endAdapter.getItem(endWheel.getCurrentItem()));
        // The wheels are placed; a wheel already at its index fired no change, so from here on
        // every change is the user's.
        startFirstChange = false;
        endFirstChange = false;

        // days holds Sunday at 0 through Saturday at 6, the same order collectDays writes back; a
        // new entry starts with no day checked.
        if (schedule != null) {
            boolean[] days = schedule.getDaysOfWeek();
            this.sundayBox.setChecked(days[0]);
            this.mondayBox.setChecked(days[1]);
            this.tuesdayBox.setChecked(days[2]);
            this.wednesdayBox.setChecked(days[3]);
            this.thursdayBox.setChecked(days[4]);
            this.fridayBox.setChecked(days[5]);
            this.saturdayBox.setChecked(days[6]);

        } else {
            this.sundayBox.setChecked(false);
            this.mondayBox.setChecked(false);
            this.tuesdayBox.setChecked(false);
            this.wednesdayBox.setChecked(false);
            this.thursdayBox.setChecked(false);
            this.fridayBox.setChecked(false);
            this.saturdayBox.setChecked(false);
        }

        // enable done if any changes
        this.sundayBox.setOnCheckedChangeListener(dayChangeListener);
        this.mondayBox.setOnCheckedChangeListener(dayChangeListener);
        this.tuesdayBox.setOnCheckedChangeListener(dayChangeListener);
        this.wednesdayBox.setOnCheckedChangeListener(dayChangeListener);
        this.thursdayBox.setOnCheckedChangeListener(dayChangeListener);
        this.fridayBox.setOnCheckedChangeListener(dayChangeListener);
        this.saturdayBox.setOnCheckedChangeListener(dayChangeListener);
    }

    /**
     * The start wheel index equals the hour, 0 to 23.
     */
    private int getStartHour() {
        return startWheel.getCurrentItem();
    }

    /**
     * The end wheel index is one below the hour, giving 1 to 24; index 23 means 24.
     */
    private int getEndHour() {
        return endWheel.getCurrentItem() + 1;
    }

    /**
     * validateForm fills editingSchedule or shows a toast explaining why not. Both pickers are
     * closed and both labels reset to the normal colour before sending.
     */
    private void onDone() {
        if (!validateForm()) {
            return;
        }

        if (editingSchedule != null) {
            AnimationUtil.collapse(startTimePicker);
            AnimationUtil.collapse(endTimePicker);
            setStartTextColor(false);
            setEndTextColor(false);
            sendSchedule(editingSchedule);
        }
    }

    /**
     * Refetches the whole schedule from the device after a save and posts the result as message
     * 258 to handleDeleteResult, while the waiting dialog from sendSchedule is still shown.
     */
    private void deleteSchedule() {
        new Thread() {
            public void run() {
                ApiResult result = apDevice.fetchSchedule(WifiScheduleEditActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = 258;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * Accepts only start < end: start 22 with end index 22 (23:00) passes, while start 23 with the
     * same end fails with a toast. A passing form is written into editingSchedule, days included,
     * and marked enabled. For an edit, the original index is copied in and the entry is compared
     * with schedule by equals; if they are equal, nothing changed is shown and nothing is sent.
     */
    private boolean validateForm() {
        int startTime = getStartHour();
        int endTime = getEndHour();
        if (startTime < endTime) {
            if (editingSchedule == null) {
                editingSchedule = new ScheduleEntry();
            }
            editingSchedule.setStartTime(startTime);
            editingSchedule.setEndTime(endTime);
            collectDays();
            editingSchedule.setEnabled(true);
        } else {
            ToastUtil.showToastResLong(this, R.string.error_start_end_invalid);
            return false;
        }

        if (isNew) return true;
        editingSchedule.setIndex(schedule.getIndex());
        if (editingSchedule.equals(schedule)) {
            ToastUtil.showToastResLong(this, R.string.nothing_changed);
            return false;
        }

        return true;
    }

    /**
     * Day index 0 is Sunday through 6 for Saturday, the order fillForm reads.
     */
    private void collectDays() {
        this.editingSchedule.setDay(0, sundayBox.isChecked());
        this.editingSchedule.setDay(1, mondayBox.isChecked());
        this.editingSchedule.setDay(2, tuesdayBox.isChecked());
        this.editingSchedule.setDay(3, wednesdayBox.isChecked());
        this.editingSchedule.setDay(4, thursdayBox.isChecked());
        this.editingSchedule.setDay(5, fridayBox.isChecked());
        this.editingSchedule.setDay(6, saturdayBox.isChecked());
    }

    /**
     * Padding is read before the background swap and set back after it, since setting a background
     * drawable can change a view's padding. Opening the start picker first closes the end picker,
     * so at most one is open; the start panel's background follows its open state.
     */
    private void toggleStartPanel() {
        int paddingLeft = startTimePanel.getPaddingLeft();
        int paddingTop = startTimePanel.getPaddingTop();
        int paddingRight = startTimePanel.getPaddingRight();
        int paddingBottom = startTimePanel.getPaddingBottom();
        if (startTimePicker.getVisibility() == View.VISIBLE) {
            AnimationUtil.collapse(startTimePicker);
            startTimePanel.setBackgroundResource(R.drawable.shape_no_corner_top);
            startTimePanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            setStartTextColor(false);

        } else {
            if (endTimePicker.getVisibility() == View.VISIBLE) {
                AnimationUtil.collapse(endTimePicker);
                setEndTextColor(false);
            }

            AnimationUtil.expand(startTimePicker);
            startTimePanel.setBackgroundResource(R.drawable.shape_no_corner_top_bottom);
            startTimePanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            setStartTextColor(true);
        }
    }

    /**
     * Mirrors toggleStartPanel for the end picker. The paddings read are the start panel's,
     * because only the start panel's background is swapped here, when the start picker is closed
     * to make room.
     */
    private void toggleEndPanel() {
        int paddingLeft = startTimePanel.getPaddingLeft();
        int paddingTop = startTimePanel.getPaddingTop();
        int paddingRight = startTimePanel.getPaddingRight();
        int paddingBottom = startTimePanel.getPaddingBottom();
        if (endTimePicker.getVisibility() == View.VISIBLE) {
            AnimationUtil.collapse(endTimePicker);
            setEndTextColor(false);

        } else {
            if (startTimePicker.getVisibility() == View.VISIBLE) {
                AnimationUtil.collapse(startTimePicker);
                startTimePanel.setBackgroundResource(R.drawable.shape_no_corner_top);
                startTimePanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                setStartTextColor(false);
            }

            AnimationUtil.expand(endTimePicker);
            setEndTextColor(true);
        }
    }

    /**
     * Maps an hour to a start wheel index; 24 wraps to 0.
     */
    public int wrapHour(int hour) {
        return hour % 24;
    }

    /**
     * Turns an end hour from 1 to 24 into an end wheel index by subtracting one, so 24 gives 23.
     * An hour outside that range, such as 0 or 25, is logged and falls back to index 17, which
     * shows 18:00.
     */
    public int clampEndHour(int hour) {
        int endHour = hour - 1;
        if (endHour < 0 || endHour > 23) {
            Log.e(tag, "invalid end time hours: " + hour);
            endHour = 17;
        }
        return endHour;
    }

    /**
     * Back closes without saving, Done validates and sends, and a tap on either panel opens or
     * closes its picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comm_topbar_back: {
                this.finish();

            }
            break;

            case R.id.comm_topbar_done: {
                onDone();

            }
            break;

            case R.id.start_time_panel: {
                toggleStartPanel();

            }
            break;

            case R.id.end_time_panel: {
                toggleEndPanel();

            }
            break;
        }
    }

    /**
     * initData runs first so fillForm knows isNew and schedule; initViews must come before
     * fillForm because it creates the wheel adapters that fillForm reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_schedule_edit);

        initData();
        initViews();
        fillForm();
    }
}
