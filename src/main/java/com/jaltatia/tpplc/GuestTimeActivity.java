/*
 * Lets the user turn the guest network's automatic shut-off on or off and pick its delay from a
 * cyclic wheel of twelve choices, then sends the change to the current device. onCreate reads the
 * device's settings, and showSettings copies them into savedEnabled and savedMinutes, the baseline
 * that updateDoneButton compares the switch and selectedMinutes against to enable the save button.
 * Saving runs two background requests in order: applyGuestState sends the switch state with the
 * saved delay and replies with code 256, and only when that succeeds with the switch on does
 * saveGuestTime send the chosen delay and reply with code 257. uiHandler handles both replies on
 * the main thread, dismissing the loading dialog and closing the screen on success.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.WifiConfig;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.AnimationUtil;
import com.jaltatia.tpplc.widget.ArrayWheelAdapter;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.OnWheelChangedListener;
import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.StyledAlertDialog;
import com.jaltatia.tpplc.widget.WheelView;

public class GuestTimeActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * log tag
     */
    private static final String logTag = GuestTimeActivity.class.getName();

    private NetworkDevice device;
    private AppContext appContext;
    /**
     * guest config
     */
    private WifiConfig guestSettings;
    /**
     * 滚轮
     */
    private WheelView timeWheel;
    private TextView timeText;
    private TextView unitText;

    private View backView; // 返回键
    private View doneView; // 保存键
    private View panelView; // 时间视图
    private View wheelPanelView; // 时间滚轮视图

    /**
     * guest switch
     */
    private SlipButton guestSwitch;
    private LoadingDialog loadingDialog;

    /**
     * 保存的开关状态
     */
    private boolean savedEnabled = false;
    /**
     * 保存时间
     */
    private int savedMinutes;
    /**
     * 当前选择时间
     */
    private int selectedMinutes;

    /**
     * Wheel choices in display order; the leading 30 is the only entry read as minutes and every
     * other entry is a count of hours, so parseMinutes, getUnitLabel and indexOfHour all treat the
     * value 30 specially.
     */
    private static final int[] hourOptions = new int[]{30, 1, 2, 3, 4, 5, 6,
            12, 18, 24, 36, 48};

    /**
     * Turns the number shown in timeText back into minutes: "30" stays 30, any other number is
     * hours times 60, so "2" gives 120 and "48" gives 2880; text that does not parse as an integer
     * falls back to 30.
     */
    private int parseMinutes(String value) {
        try {
            int hour = Integer.valueOf(value);
            if (hour != 30) {
                hour *= 60;
            }
            return hour;
        } catch (Exception e) {

        }
        return 30;
    }

    /**
     * Minutes label for the 30 entry, singular hour for 1, plural hours for every other option,
     * and an empty string for an index outside hourOptions.
     */
    private String getUnitLabel(int index) {
        String unit = "";
        if (index >= 0 && index < hourOptions.length) {
            int hour = hourOptions[index];
            unit = this.getString(R.string.hours);

            if (30 == hour) {
                unit = this.getString(R.string.mins);
            } else if (1 == hour) {
                unit = this.getString(R.string.hour);
            }
        }
        return unit;
    }

    /**
     * switch change listener
     */
    private SlipButton.OnCheckedChangeListener switchListener = new SlipButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SlipButton v, boolean checkState) {
            // Hiding the panel also collapses the wheel; the save button then reflects whether the
            // switch now differs from savedEnabled.
            setPanelVisible(guestSwitch.isChecked());
            updateDoneButton();
        }
    };

    /**
     * save button click
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onDoneClicked();
        }
    };

    /**
     * data receiver
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj carries the ApiResult built on the worker thread; 256 answers
            // applyGuestState and 257 answers saveGuestTime.
            switch (msg.what) {
                case 256:
                    ApiResult switchResult = (ApiResult) msg.obj;
                    if (switchResult.isSuccess()) {
                        // The loading dialog stays up across the second request, since
                        // saveGuestTime only shows it when it is not already showing.
                        if (guestSwitch.isChecked()) {
                            saveGuestTime();
                        } else {
                            loadingDialog.dismiss();
                            finish();
                        }
                    } else {
                        loadingDialog.dismiss();
                        String msgError = switchResult.getErrorMessage(GuestTimeActivity.this);
                        if (!TextUtils.isEmpty(msgError)) {
                            ToastUtil.showToastText(GuestTimeActivity.this, msgError);
                        }
                        // On failure the switch and panel go back to the last saved state, so the
                        // switch no longer counts as a pending change.
                        guestSwitch.setCheck(savedEnabled);
                        setPanelVisible(savedEnabled);
                        updateDoneButton();
                    }
                    return false;
                case 257:
                    loadingDialog.dismiss();
                    ApiResult result = (ApiResult) msg.obj;
                    if (result.isSuccess()) {
                        // The chosen delay becomes the new baseline before the screen closes.
                        savedMinutes = selectedMinutes;
                        updateDoneButton();
                        ToastUtil.showToastRes(GuestTimeActivity.this, R.string.title_success);
                        finish();
                    } else {
                        // savedMinutes is left as it was, so the chosen delay still counts as
                        // unsaved and the screen stays open for another try.
                        String msgTime = result.getErrorMessage(GuestTimeActivity.this);
                        if (!TextUtils.isEmpty(msgTime)) {
                            ToastUtil.showToastText(GuestTimeActivity.this, msgTime);
                        }
                    }
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 分钟转换为选项索引
     */
    private int indexOfHour(int minutes) {
        if (30 == minutes) {
            return 0;
        }
        // Integer division maps minutes to whole hours: 360 gives 6 and index 6, 90 gives 1 and
        // index 1, and a value with no matching option, such as 600, falls back to index 0, the
        // 30-minute entry.
        minutes /= 60;
        for (int i = 0; i < hourOptions.length; i++) {
            if (minutes == hourOptions[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 设置时间
     */
    private void showTimeAt(int index) {
        // An out-of-range index leaves both labels unchanged.
        if (index < 0 || index >= hourOptions.length) {
            return;
        }
        timeText.setText("" + hourOptions[index]);
        unitText.setText(getUnitLabel(index));
    }

    /**
     * 提交开关状态
     */
    private void applyGuestState(final boolean enabled) {

        loadingDialog.show();
        new Thread() {
            public void run() {
                // Sends the new switch state together with the last saved delay, not the wheel's
                // selection; the selection goes out afterwards in saveGuestTime.
                ApiResult result = device.applyGuestAutoShutoff(enabled, savedMinutes, GuestTimeActivity.this);
                // obtainMessage targets uiHandler, so sendToTarget hands the result to the main
                // thread under code 256.
                Message msg = uiHandler.obtainMessage();
                msg.what = 256;
                msg.obj = result;
                msg.sendToTarget();
            }

        }.start();
    }

    /**
     * 设置时间是否可见
     */
    private void setPanelVisible(boolean visible) {
        if (visible) {
            panelView.setVisibility(View.VISIBLE);
        } else {
            // Hiding also collapses the wheel, so it stays closed when the panel is shown again.
            panelView.setVisibility(View.GONE);
            wheelPanelView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示当前设置
     */
    private void showSettings() {
        if (guestSettings != null) {
            boolean enabled = guestSettings.isAutoShutoffEnabled();
            guestSwitch.setCheck(enabled);
            setPanelVisible(enabled);
            // The baseline is read back from the switch, so it matches what the switch shows.
            savedEnabled = guestSwitch.isChecked();

            // The device delay is in minutes; indexOfHour maps it to the option with the same
            // whole hours, or to index 0 when none matches.
            savedMinutes = guestSettings.getAutoShutoffDelay();
            int index = indexOfHour(savedMinutes);
            timeWheel.setCurrentItem(index);
            showTimeAt(index);
            // as the wheel's listener does, for the index that fires no change
            selectedMinutes = parseMinutes(timeText.getText().toString());
        } else {
            // Without settings, the switch, wheel and both baselines keep their defaults.
            Logger.error(logTag, "param is null.");
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Created once and reused by both save requests.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(R.string.title_waiting);
        }

        // top bar
        backView = findViewById(R.id.comm_topbar_back);
        backView.setOnClickListener(this);
        doneView = findViewById(R.id.comm_topbar_done);
        // Save goes through doneClickListener, while back and the time panel share onClick.
        doneView.setOnClickListener(doneClickListener);
        // switch
        guestSwitch = findViewById(R.id.guest_time_switch);
        guestSwitch.setOnCheckedChangeListener(switchListener);


        timeText = findViewById(R.id.guest_time);
        unitText = findViewById(R.id.guest_time_unit);
        timeWheel = findViewById(R.id.guest_time_wheel);
        panelView = findViewById(R.id.guest_time_panel);
        wheelPanelView = findViewById(R.id.guest_time_wheel_panel);


        // 选中效果
        panelView.setOnClickListener(this);
        View topTitle = findViewById(R.id.comm_topbar_title);
        topTitle.setSelected(true);

        // setupWheel configures timeWheel, so it has to run after the lookups above.
        setupWheel();
    }

    /**
     * 是否在滚轮事件内
     */
    private boolean isInWheelArea(View view, MotionEvent event) {
        // True when the touch lies within 30 pixels of the view's vertical middle: for a view 210
        // pixels high, mid is 105 and the band is 75 < y < 135.
        int height = view.getHeight();
        float y = event.getY();
        int midHeight = height / 2;
        int itemHei = 30;
        return midHeight - itemHei < y && y < midHeight + itemHei;
    }

    /**
     * Initialize wheel
     */
    private void setupWheel() {
        String[] labels = buildWheelItems();
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                labels);
        timeWheel.setAdapter(adapter);
        // Seven rows are visible and the list wraps, so scrolling past 48 hours comes back round
        // to 30 minutes.
        timeWheel.setVisibleItems(7);
        timeWheel.setCyclic(true);

        timeWheel.setDrawLeftTag(false);
        timeWheel.setValueTextSize(18);
        timeWheel.setItemTextSize(18);
        int[] colors = new int[]{0xEEFFFFFF, 0xAAFFFFFF,
                0x99FFFFFF};
        timeWheel.setDrawShadow(true);
        timeWheel.setShadowColors(colors[0], colors[1], colors[2]);

        timeWheel.setBackgroundColor(getResources().getColor(R.color.white));
        timeWheel.setCenterDrawable(getResources().getDrawable(
                R.drawable.wheel_center_bg));
        // Every wheel move refreshes both labels, recomputes selectedMinutes from the shown number
        // and rechecks the save button.
        timeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 选中哪一个时间
                showTimeAt(newValue);
                selectedMinutes = parseMinutes(timeText.getText().toString());
                // 是否更新保存图标
                updateDoneButton();
            }
        });

        timeWheel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 滚动滚轮 隐藏时间视图
                if (!timeWheel.onTouchEvent(event)) {
                    // A touch the wheel does not consume that lands in the centre band closes the
                    // wheel panel and restores the normal text colour.
                    if (isInWheelArea(v, event)) {
                        wheelPanelView.setVisibility(View.GONE);
                        timeText.setTextColor(getResources().getColor(R.color.list_content));
                        unitText.setTextColor(getResources().getColor(R.color.list_content));
                    }
                }
                // Returning true consumes every touch, so the wheel only sees events through the
                // explicit onTouchEvent call above.
                return true;
            }
        });
    }

    /**
     * build wheel items
     */
    @SuppressLint("DefaultLocale")
    private String[] buildWheelItems() {
        String[] items = new String[hourOptions.length];
        for (int i = 0; i < items.length; i++) {
            // Each row is the number, two spaces and the unit label from getUnitLabel for the same
            // index.
            items[i] = String.format(
                    "%d  %s",
                    hourOptions[i],
                    getUnitLabel(i));
        }
        return items;
    }

    /**
     * 保存时间
     */
    private void saveGuestTime() {
        // Called from the 256 reply, the dialog is already showing, so it is only shown here when
        // needed.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        new Thread() {
            public void run() {
                // The switch is read on the worker thread and sent with selectedMinutes; the reply
                // comes back under code 257.
                ApiResult result = device.applyGuestAutoShutoff(guestSwitch.isChecked(), selectedMinutes, GuestTimeActivity.this);
                Message msg = uiHandler.obtainMessage();
                msg.what = 257;
                msg.obj = result;
                msg.sendToTarget();
            }

        }.start();
    }

    /**
     * 保存激活
     */
    private void onDoneClicked() {
        wheelPanelView.setVisibility(View.GONE);
        timeText.setTextColor(getResources().getColor(R.color.list_content));
        unitText.setTextColor(getResources().getColor(R.color.list_content));
        // Re-reads selectedMinutes from the label so the value sent matches the screen even if no
        // wheel change fired.
        selectedMinutes = parseMinutes(timeText.getText().toString());
        loadingDialog.show();
        applyGuestState(guestSwitch.isChecked());
    }

    // enable save only when the switch or the time differs from the saved values
    private void updateDoneButton() {
        // While the switch is off both in the saved state and now, any wheel selection is
        // discarded: saved off with 120 and selected 360 resets selected to 120 and leaves save
        // disabled.
        if (!savedEnabled && !guestSwitch.isChecked()) {
            selectedMinutes = savedMinutes;
        }
        // Example: saved on with 120 and the wheel at 180 enables the button; moving back to 120
        // disables it again.
        doneView.setEnabled(savedEnabled != guestSwitch.isChecked()
                || (savedMinutes != selectedMinutes));
    }

    /**
     * 展示未保存对话框
     */
    private void showUnsavedDialog() {
        StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(this);
        // The positive button is labelled cancel and only closes the dialog; the negative leave
        // button also closes the screen, dropping the unsaved changes.
        StyledAlertDialog wdialog = builder.setMessage(R.string.alert_unsaved_changes)
                .setPositiveButton(R.color.dialog_blue_color, R.string.title_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.color.dialog_blue_color, R.string.leave,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        wdialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comm_topbar_back:
                // An enabled save button is the sign of unsaved changes, so back asks for
                // confirmation only then.
                if (doneView.isEnabled()) {
                    showUnsavedDialog();
                } else {
                    finish();
                }
                break;
            case R.id.guest_time_panel:
                //隐藏或者展示滚轮事件
                if (wheelPanelView.getVisibility() == View.GONE) {
                    AnimationUtil.expand(wheelPanelView);
                    timeText.setTextColor(getResources().getColor(R.color.comm_blue));
                    unitText.setTextColor(getResources().getColor(R.color.comm_blue));

                } else {
                    wheelPanelView.setVisibility(View.GONE);
                    timeText.setTextColor(getResources().getColor(R.color.list_content));
                    unitText.setTextColor(getResources().getColor(R.color.list_content));
                }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_time);
        // The current device is cast to NetworkDevice, and its settings supply the initial switch
        // state and delay.
        appContext = (AppContext) getApplication();
        device = (NetworkDevice) appContext.getCurrentDevice();
        guestSettings = device.getSettings();
        // initViews must run before showSettings, which writes into the switch, wheel and labels
        // it looks up.
        initViews();
        showSettings();
    }

}
