/*
 * Shows the current device's firmware, offers an upgrade when one is available, and starts it.
 * onCreate puts up a loading dialog. Each onResume asks PlcDataCenter for the upgrade status and
 * fetches firmware info on a worker thread. Both answers come back to the one handler, which fills
 * the views (1001), sets the upgrade button's state (282) or reacts to the upgrade request (281).
 * Tapping upgrade asks for confirmation and sends the request with the loading dialog up, and on
 * success FirmwareUpdatingActivity opens. A release note cut off by its line limit gets a "learn
 * more" row that expands it.
 */
package com.jaltatia.tpplc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.ConnectionInfo;
import com.jaltatia.tpplc.core2.FirmwareVersion;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.SignalInfo;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

public class FirmwareActivity extends BaseActivity implements View.OnClickListener {
    private static final String tag = FirmwareActivity.class.getSimpleName();
    private LoadingDialog progressDialog;
    private StyledAlertDialog updateDialog;
    private TextView availableTitle;
    private TextView firmwareNameText;
    private View versionTitle;
    private TextView versionText;
    private View releaseNoteTitle;
    private TextView releaseNoteText;
    private TextView upgradeButton;
    private View learnMoreRow;
    private View latestTip;
    /**
     * The current device, read once in initState; the status query, the firmware fetch and the
     * upgrade request all use it.
     */
    private HyFiDevice device;
    /**
     * Every async result lands here, since both the onResume worker thread and the PlcDataCenter
     * calls are given this handler, and handleMessage runs on the handler's thread, so it may
     * touch views.
     */
    private Handler handler = new Handler(this::handleMessage);

    private void showFirmwareInfo(FirmwareVersion info) {
        // A failed fetch passes null, so the views keep whatever they showed and only the toast
        // from handleMessage tells the user.
        if (info == null) {
            return;
        }
        firmwareNameText.setText(info.getModelName());
        versionTitle.setVisibility(View.VISIBLE);
        versionText.setText(info.getVersionName());
        // A valid version shows the upgrade button and release notes; otherwise the latest-version
        // tip replaces them.
        if (info.isValid()) {
            availableTitle.setVisibility(View.VISIBLE);
            latestTip.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.VISIBLE);
            releaseNoteTitle.setVisibility(View.VISIBLE);
            releaseNoteText.setVisibility(View.VISIBLE);
            if (info.getDescription() != null) {
                // The regex matches a literal backslash followed by n, so a description holding
                // those two characters, as in Fix A\nFix B, shows as two lines.
                releaseNoteText.setText(info.getDescription().replaceAll("\\\\n", "\n"));
            }
        } else {
            availableTitle.setVisibility(View.GONE);
            latestTip.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
            releaseNoteTitle.setVisibility(View.GONE);
            releaseNoteText.setVisibility(View.GONE);
        }
    }

    private void setLoading(boolean loading) {
        if (loading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    private void showUpdateDialog() {
        // Built on first use and reused for every later tap.
        if (updateDialog == null) {
            updateDialog = new StyledAlertDialog.Builder(this).setMessage(R.string.system_update_alert).setPositiveButton(R.color.comm_blue, R.string.common_update, (dialog, which) -> onUpdateConfirmed(dialog, which)).setNegativeButton(R.string.title_cancel, null).create();
        }
        // Skipping show while finishing keeps a window off a closing activity, and the isShowing
        // check makes a repeated tap do nothing.
        if (!isFinishing() && !updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    /**
     * An upgrade already in progress disables the button, so a second upgrade cannot be
     * requested. Any other status gives the button back.
     */
    private void applyUpgradeStatus(ConnectionInfo statusInfo) {
        String status = statusInfo.getStatus();
        switch (status) {
            case "downloading":
            case "upgrading":
                upgradeButton.setText(R.string.firmware_status_updateing);
                upgradeButton.setEnabled(false);
                return;
            default:
                upgradeButton.setText(R.string.common_update);
                upgradeButton.setEnabled(true);
                return;
        }
    }

    /**
     * Reached from message 281; hides the loading dialog shown in onUpdateConfirmed before either
     * branch.
     */
    private void onUpdateResult(boolean success) {
        setLoading(false);
        if (success) {
            // The next screen takes over status polling and progress display.
            startActivityWithAnim(new Intent(this, FirmwareUpdatingActivity.class));
        } else {
            Logger.error(tag, "firmware update failed.");
            ToastUtil.showToastText(this, getString(R.string.firmware_status_fail));
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_firmware);
        availableTitle = findViewById(R.id.firmware_available_title);
        firmwareNameText = findViewById(R.id.firmware_name_tv);
        versionTitle = findViewById(R.id.firmware_version_title);
        versionText = findViewById(R.id.firmware_version_tv);
        releaseNoteTitle = findViewById(R.id.firmware_release_note_title);
        releaseNoteText = findViewById(R.id.firmware_release_note_tv);
        learnMoreRow = findViewById(R.id.firmware_learn_more_row);
        latestTip = findViewById(R.id.firmware_latest_tip);
        upgradeButton = findViewById(R.id.firmware_upgrade_btn);
        findViewById(R.id.comm_topbar_back).setOnClickListener(view -> onBackClicked(view));
        learnMoreRow.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        // Show "learn more" only when the release note is cut off on its last line
        releaseNoteText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.info(tag, "detailTv onGlobalLayout");
                // Until the note has text the listener stays registered and runs on each layout
                // pass; it removes itself after the first pass that finds text.
                if (!TextUtils.isEmpty(FirmwareActivity.this.releaseNoteText.getText())) {
                    Layout layout = FirmwareActivity.this.releaseNoteText.getLayout();
                    int lastLine = FirmwareActivity.this.releaseNoteText.getLineCount() - 1;
                    // Only the last laid-out line is checked, and a positive ellipsis count there
                    // means the note ran past its line limit; lastLine is -1 when no lines exist,
                    // which the guard skips.
                    if (layout != null && lastLine >= 0 && layout.getEllipsisCount(FirmwareActivity.this.releaseNoteText.getLineCount() - 1) > 0) {
                        FirmwareActivity.this.learnMoreRow.setVisibility(View.VISIBLE);
                    }
                    FirmwareActivity.this.releaseNoteText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private boolean handleMessage(Message message) {
        // 1001 carries firmware info (an ApiResult), 282 upgrade status and 281 the upgrade request
        // result (arg1 0 on success, the data in obj). A failed status result is ignored.
        switch (message.what) {
            case 1001:
                // The dialog from onCreate closes on the firmware reply whether the fetch
                // succeeded or not.
                setLoading(false);
                ApiResult result = (ApiResult) message.obj;
                FirmwareVersion info = null;
                if (result.isSuccess()) {
                    info = (FirmwareVersion) result.getData();
                } else {
                    ToastUtil.showToastText(this, getString(R.string.firmware_failed_to_fetch_firmware_info));
                }
                showFirmwareInfo(info);
                return false;
            case 282:
                if (message.arg1 == 0) {
                    applyUpgradeStatus((ConnectionInfo) message.obj);
                    return false;
                }
                return false;
            case 281:
                // Success needs arg1 0 and an error code of 0, and the && keeps obj from being
                // cast when arg1 is nonzero; arg1 0 with error code 3 still shows the failure
                // toast.
                onUpdateResult(message.arg1 == 0 && ((SignalInfo) message.obj).getErrorCode() == 0);
                return false;
            default:
                return false;
        }
    }

    /**
     * The loading dialog stays up until the 281 result reaches onUpdateResult.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        PlcDataCenter.getInstance().requestUpgrade(handler, this, device);
        dialog.dismiss();
        // The dialog goes up after the request is handed off and closes when the 281 reply
        // arrives.
        setLoading(true);
    }

    private void initState() {
        device = (HyFiDevice) ((AppContext) getApplication()).getCurrentDevice();
        // Created here because onCreate calls setLoading(true) right after, which needs it.
        progressDialog = new LoadingDialog(this).setMessage(R.string.title_waiting);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.firmware_learn_more_row) {
            // Lifting the line limit shows the whole note, so the row has nothing left to reveal
            // and hides.
            releaseNoteText.setMaxLines(Integer.MAX_VALUE);
            learnMoreRow.setVisibility(View.GONE);
        } else if (view.getId() == R.id.firmware_upgrade_btn) {
            showUpdateDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        initViews();
        // Stays up until the 1001 reply from onResume.
        setLoading(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so none outlives the activity's window.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen refreshes both the upgrade status
        // (reply 282) and the firmware info (reply 1001).
        PlcDataCenter.getInstance().queryUpgradeStatus(handler, this, device);
        // fetchFirmwareInfo runs on a new thread, and its return value travels as obj of message
        // 1001, so showFirmwareInfo touches views only on the handler's thread.
        new Thread(() -> handler.obtainMessage(1001, device.fetchFirmwareInfo(this)).sendToTarget()).start();
    }
}
