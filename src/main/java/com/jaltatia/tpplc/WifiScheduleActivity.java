/*
 * Shows the Wi-Fi schedule of the current device as a pull-to-refresh list, with a master on/off
 * switch, an edit mode for checking and deleting entries, and ways into WifiScheduleEditActivity
 * to add or edit one entry. Each device call (fetch, enable, delete) runs on a new worker thread
 * that posts its ApiResult to handler under code 256, 257 or 258, so result handling and view
 * updates happen on the UI thread. refreshSchedule copies the device's cached schedule into the
 * switch, the header and the adapter. The fields editMode and schedules are shared by setEditMode,
 * the click handlers and the result handlers. While mesh is on, the switch is locked and
 * refreshSchedule keeps the list panel hidden.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaltatia.tpplc.adapter.EntryAdapter;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.core2.WifiSchedule;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.ExtendableTextView;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule list for the device from AppContext.getCurrentDevice(). It has a switch for the whole
 * schedule, an edit mode with multi-select delete, and links to WifiScheduleEditActivity.
 */
public class WifiScheduleActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = WifiScheduleActivity.class.getName();

    //DATA start
    private AppContext appContext;
    /**
     * Device taken from AppContext in onCreate; the adapter and every fetch, switch and delete
     * call go through it.
     */
    private NetworkDevice apDevice;
    private WifiSchedule wlanSchedule;
    /**
     * Entries on screen, replaced by the device schedule's entry list in refreshSchedule and
     * handed to the adapter; setEditMode reads it to choose the empty view and the select-all
     * state.
     */
    private List<ScheduleEntry> schedules = new ArrayList<ScheduleEntry>();
    //DATA end

    //ui start
    private View backButton;
    private TextView editButton;
    private View offTimeTip;
    private SlipButton controlSwitch;
    private ExtendableTextView oneMeshTip;
    private View listPanel;
    private PullToRefreshListView scheduleList;
    private View bottomPanel;
    private TextView selectAllButton;
    private View deleteButton;
    private View addButton;
    private View emptyView;
    private View emptyAddButton;
    private EntryAdapter scheduleAdapter;
    /**
     * True while the list shows check boxes and the bottom delete panel; flips are followed by
     * setEditMode so the views match the flag.
     */
    private boolean editMode = false;
    private LoadingDialog loadingDialog;
    //ui end

    boolean oneMeshEnabled = false;
    /**
     * Lets onResume skip the device fetch on the first resume right after onCreate and fetch on
     * every later one.
     */
    private boolean firstResume = true;

    /**
     * Pulling the list down starts a fresh fetch; handleLoadResult ends the refresh animation
     * whatever the outcome.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            loadSchedules();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // In edit mode a tap toggles that row's check; otherwise the entry goes out as the
            // serializable extra "schedule", whose presence makes the edit screen open it for
            // editing instead of adding.
            if (editMode) {
                scheduleAdapter.toggleChecked(position);
            } else {
                Intent intent = new Intent(WifiScheduleActivity.this, WifiScheduleEditActivity.class);
                ScheduleEntry sched = scheduleAdapter.getEntry(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("schedule", sched);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };


    /**
     * Each change of the switch sends the new state to the device; handleSwitchResult moves the
     * switch back if that fails.
     */
    private SlipButton.OnCheckedChangeListener slipListener = new SlipButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SlipButton button, boolean checked) {
            setScheduleEnabled(checked);
        }
    };

    // 256: schedule loaded, 257: switch applied, 258: entries deleted
    private Handler handler = new Handler(new Handler.Callback() {
        // Runs on the thread that built the activity, the UI thread, so the result handlers may
        // touch views; returning false also lets Handler's own handleMessage run.
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 256: {
                    ApiResult result = (ApiResult) message.obj;
                    handleLoadResult(result);

                } break;

                case 257: {
                    ApiResult result = (ApiResult) message.obj;
                    handleSwitchResult(result);

                } break;

                case 258: {
                    ApiResult result = (ApiResult) message.obj;
                    handleDeleteResult(result);

                } break;

                default: {

                }
            }
            return false;
        }
    });

    /**
     * Binds the views, creates the adapter over schedules and wires the listeners; apDevice must
     * already be set because the adapter takes it.
     */
    private void initViews() {

        // Views must be bound here before checkOneMesh runs, because that method uses
        // oneMeshTip and controlSwitch.
        backButton = findViewById(R.id.comm_topbar_back);
        editButton = findViewById(R.id.comm_topbar_edit);
        offTimeTip = findViewById(R.id.wifi_off_time_tip);
        controlSwitch = findViewById(R.id.wifi_schedule_control);

        oneMeshTip = findViewById(R.id.one_mesh_tip);

        listPanel = findViewById(R.id.wifi_list_panel);
        scheduleList = findViewById(R.id.wifi_schedule_list);
        scheduleList.setOnRefreshListener(refreshListener);

        bottomPanel = findViewById(R.id.wifi_schedule_bottom_panel);
        selectAllButton = findViewById(R.id.wifi_schedule_selall);
        addButton = findViewById(R.id.wifi_schedule_add);
        deleteButton = findViewById(R.id.wifi_schedule_delete);

        emptyView = findViewById(R.id.wifi_schedule_empty_view);
        emptyAddButton = emptyView.findViewById(R.id.schedule_add);

        // The adapter starts with the current schedules list; refreshSchedule later hands it each
        // new list through setEntries.
        this.scheduleAdapter = new EntryAdapter(this, apDevice, schedules, R.layout.listitem_schedule_entry);
        scheduleList.setAdapter(scheduleAdapter);
        scheduleList.setEmptyView(emptyView);
        scheduleList.setOnItemClickListener(itemClickListener);

        emptyAddButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        controlSwitch.setOnCheckedChangeListener(slipListener);

        this.loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.title_waiting);
    }

    /**
     * On success the header follows the new switch state and edit mode is left. On failure the
     * error is shown and the switch is moved back, since the user's tap had already moved it.
     */
    private void handleSwitchResult(ApiResult result) {
        loadingDialog.hide();
        if (result.isSuccess()) {
            setHeaderVisible(controlSwitch.isChecked());
            // update edit menu
            editMode = false;
            setEditMode(editMode);

        } else {
            String errMsg = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showToastText(this, errMsg);
            }
            controlSwitch.setCheck(!controlSwitch.isChecked());
        }
    }

    /**
     * The refresh spinner stops on success or failure; on success refreshSchedule re-reads
     * apDevice.getSchedule().
     */
    private void handleLoadResult(ApiResult result) {
        scheduleList.onRefreshComplete();
        if (result.isSuccess()) {
            refreshSchedule();

        } else {
            String errMsg = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showToastText(this, errMsg);
            }
        }
    }

    /**
     * On success the list is redrawn from the device schedule and editMode flips; the delete
     * button sits in the panel that setEditMode shows only in edit mode, so this takes the screen
     * out of edit mode.
     */
    private void handleDeleteResult(ApiResult result) {
        loadingDialog.hide();
        if (result.isSuccess()) {
            refreshSchedule();
            ToastUtil.showToastRes(this, R.string.title_success);

            editMode = !editMode;
            setEditMode(editMode);
            
        } else {
            String errMsg = result.getErrorMessage(this);
            if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showToastText(this, errMsg);
            }
        }
    }

    /**
     * The edit button, the off-time tip and the list panel show only while the schedule is
     * switched on.
     */
    private void setHeaderVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        editButton.setVisibility(visibility);
        offTimeTip.setVisibility(visibility);
        listPanel.setVisibility(visibility);
    }

    /**
     * Entering edit mode shows the delete panel, resets the select-all label so onClick's text
     * comparison starts from select all, hides the empty view, and disables select all when there
     * are no entries. Leaving it shows the empty view again if the list is empty.
     */
    private void setEditMode(boolean edit) {
        scheduleAdapter.setEditMode(edit);
        if (edit) {
            editButton.setText(R.string.title_cancel);
            bottomPanel.setVisibility(View.VISIBLE);
            selectAllButton.setText(getString(R.string.select_all));
            emptyView.setVisibility(View.GONE);
            selectAllButton.setEnabled(!schedules.isEmpty());

        } else {
            emptyView.setVisibility(schedules.isEmpty() ? View.VISIBLE : View.GONE);
            editButton.setText(R.string.title_edit);
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The waiting dialog stays up until handleSwitchResult hides it; enabled is final so the
     * worker thread can read it.
     */
    private void setScheduleEnabled(final boolean enabled) {
        loadingDialog.show();
        new Thread() {
            public void run() {
                ApiResult result = apDevice.applyScheduleEnabled(enabled, WifiScheduleActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = 257;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * Reads the mesh state once, from onCreate. With mesh on, a tip appears whose link opens
     * OneMeshActivity and closes this screen; LinkMovementMethod lets the link receive taps, and
     * the transparent highlight hides the tap colour. The switch and its row are disabled while
     * mesh is on.
     */
    private void checkOneMesh() {
        oneMeshEnabled = apDevice.getMeshInfo() != null && apDevice.getMeshInfo().isMeshEnabled();
        if (oneMeshEnabled) {
            oneMeshTip.setVisibility(View.VISIBLE);
            oneMeshTip.setLinkFromResources(R.string.one_mesh_wifi_tip
                    , R.string.common_one_mesh
                    , R.color.comm_blue, new ExtendableTextView.LinkClickListener() {
                @Override
                public void onLinkClick(View view) {
                    Intent intent = new Intent(WifiScheduleActivity.this, OneMeshActivity.class);
                    startActivityWithAnim(intent);
                    finishWithAnim();
                }
            });
            oneMeshTip.setMovementMethod(LinkMovementMethod.getInstance());
            oneMeshTip.setHighlightColor(getResources().getColor(R.color.transparent));
        } else {
            oneMeshTip.setVisibility(View.GONE);
        }
        findViewById(R.id.layout_schedule_switch).setEnabled(!oneMeshEnabled);
        controlSwitch.setEnabled(!oneMeshEnabled);
    }

    /**
     * Copies the device's cached schedule into the views. The switch is checked and the header
     * shown only when mesh is off and the schedule is enabled: mesh off with an enabled schedule
     * gives a checked switch and a visible list, and mesh on gives neither. A null schedule only
     * logs and leaves the views as they were.
     */
    private void refreshSchedule() {
        this.wlanSchedule = apDevice.getSchedule();
        if (wlanSchedule != null) {
            controlSwitch.setCheck(!oneMeshEnabled && wlanSchedule.isEnabled());
            setHeaderVisible(!oneMeshEnabled && wlanSchedule.isEnabled());
            this.schedules = wlanSchedule.getEntries();
            scheduleAdapter.setEntries(schedules);

        } else {
            Logger.error(TAG, "TODO:wlan schedule is null!");
        }
    }

    /**
     * Back first leaves edit mode; only a back press outside edit mode closes the screen.
     */
    private void handleBack() {
        if (editMode) {
            editMode = false;
            setEditMode(editMode);
        } else {
            this.finish();
        }
    }

    private void loadSchedules() {
        // Leaves edit mode, flag and views, before the fresh list arrives.
        this.editMode = false;
        setEditMode(editMode);
        // The result comes back as message 256 and goes to handleLoadResult.
        new Thread() {
            public void run() {
                ApiResult result = apDevice.fetchSchedule(WifiScheduleActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = 256;
                msg.obj = result;
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * Nothing is sent when no entry is checked; the checked list is read before the thread starts
     * and sent as it stands.
     */
    private void deleteSelected() {
        final List<ScheduleEntry> checked = scheduleAdapter.getCheckedEntries();
        if (checked != null && checked.size() > 0) {
            loadingDialog.show();
            new Thread() {
                public void run() {
                    ApiResult result = apDevice.deleteScheduleEntries(checked, WifiScheduleActivity.this);
                    Message msg = handler.obtainMessage();
                    msg.what = 258;
                    msg.obj = result;
                    msg.sendToTarget();
                }
            }.start();
        }
    }

    /**
     * No extras are passed, so the edit screen treats the entry as new.
     */
    private void openAddSchedule() {
        Intent intent = new Intent(this, WifiScheduleEditActivity.class);
        startActivity(intent);
        setEditMode(false);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comm_topbar_back: {
                handleBack();

            } break;

            case R.id.comm_topbar_edit: {
                editMode = !editMode;
                setEditMode(editMode);

            } break;

            case R.id.wifi_schedule_add:
            case R.id.schedule_add: {
                openAddSchedule();

            } break;

            case R.id.wifi_schedule_delete: {
                deleteSelected();

            } break;

            // The button's current label picks the action: select all checks every row and
            // switches the label to deselect all; the other label does the reverse.
            case R.id.wifi_schedule_selall: {
                TextView button = (TextView) v;
                if (button.getText().toString().equals(getString(R.string.select_all))) {
                    button.setText(getString(R.string.deselect_all));
                    scheduleAdapter.selectAll();

                } else {
                    button.setText(getString(R.string.select_all));
                    scheduleAdapter.deselectAll();
                }

            } break;

            default: {

            }
        }
    }

    /**
     * AppContext must supply the device before initViews, which passes it to the adapter;
     * checkOneMesh then needs the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_schedule);

        appContext = (AppContext) getApplication();
        apDevice = (NetworkDevice) appContext.getCurrentDevice();

        initViews();
        checkOneMesh();
    }

    /**
     * Each resume redraws at once from the device's cached schedule; resumes after the first, such
     * as returning from the edit screen, also refetch so changes made there appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSchedule();
        if (!firstResume)
        loadSchedules();
        else {
            firstResume = false;
        }
    }
}
