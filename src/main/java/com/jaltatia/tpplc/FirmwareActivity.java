package com.jaltatia.tpplc;

import utils.LogUtil;
import utils.ToastUtil;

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

import dialog.CommonDialog;
import dialog.LoadingDialog;

import com.jaltatia.tpplc.core.AppContext;

import model.FirmwareInfo;
import model.MeshPlcDevice;
import model.UpgradeStatus;

import service.RequestManager;
import service.RequestResult;

/**
 * Shows the device firmware version and release note and starts an upgrade. A confirmed,
 * successful upgrade request hands over to FirmwareUpdatingActivity.
 */
public class FirmwareActivity extends BaseActivity implements View.OnClickListener {
    private static final String tag = FirmwareInfoActivity.class.getSimpleName();
    private LoadingDialog progressDialog;
    private CommonDialog updateDialog;
    private TextView availableTitle;
    private TextView firmwareNameText;
    private View versionTitle;
    private TextView versionText;
    private View releaseNoteTitle;
    private TextView releaseNoteText;
    private TextView upgradeButton;
    private View learnMoreRow;
    private View latestTip;
    private MeshPlcDevice device;
    private Handler handler = new Handler(this::handleMessage);

    /**
     * A null info leaves every view as laid out, so the fetch-failure toast is the only feedback
     * in that case.
     */
    private void showFirmwareInfo(FirmwareInfo info) {
        if (info == null) {
            return;
        }
        firmwareNameText.setText(info.getName());
        // 0 and 8 are View.VISIBLE and View.GONE throughout these screens.
        versionTitle.setVisibility(0);
        versionText.setText(info.getVersion());
        if (info.hasNewVersion()) {
            availableTitle.setVisibility(0);
            latestTip.setVisibility(8);
            upgradeButton.setVisibility(0);
            releaseNoteTitle.setVisibility(0);
            releaseNoteText.setVisibility(0);
            if (info.getReleaseNote() != null) {
                // The pattern matches a literal backslash followed by n, so a note received as
                // "Fixes\nBugs" with those two characters shows on two lines.
                releaseNoteText.setText(info.getReleaseNote().replaceAll("\\\\n", "\n"));
            }
        } else {
            availableTitle.setVisibility(8);
            latestTip.setVisibility(0);
            upgradeButton.setVisibility(8);
            releaseNoteTitle.setVisibility(8);
            releaseNoteText.setVisibility(8);
        }
    }

    private void setLoading(boolean loading) {
        if (loading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is built once and reused. The checks keep it from being shown twice or on an
     * activity that is finishing.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new CommonDialog.Builder(this).setMessage(R.string.system_update_alert).setPositiveButton(R.color.comm_blue, R.string.common_update, (dialog, which) -> onUpdateConfirmed(dialog, which)).setNegativeButton(R.string.title_cancel, null).create();
        }
        if (!isFinishing() && !updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    /**
     * Only an upgrade already in progress changes the button, disabling it so a second upgrade
     * cannot be requested. Any other status leaves the button as it is.
     */
    private void applyUpgradeStatus(UpgradeStatus statusInfo) {
        String status = statusInfo.getStatus();
        switch (status) {
            case "downloading":
            case "upgrading":
                upgradeButton.setText(R.string.firmware_status_updateing);
                upgradeButton.setEnabled(false);
                return;
            default:
                return;
        }
    }

    private void onUpdateResult(boolean success) {
        setLoading(false);
        if (success) {
            launchActivity(new Intent(this, FirmwareUpdatingActivity.class));
        } else {
            LogUtil.error(tag, "firmware update failed.");
            ToastUtil.show(this, getString(R.string.firmware_status_fail));
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_firmware);
        availableTitle = (TextView) findViewById(R.id.firmware_available_title);
        firmwareNameText = (TextView) findViewById(R.id.firmware_name_tv);
        versionTitle = findViewById(R.id.firmware_version_title);
        versionText = (TextView) findViewById(R.id.firmware_version_tv);
        releaseNoteTitle = findViewById(R.id.firmware_release_note_title);
        releaseNoteText = (TextView) findViewById(R.id.firmware_release_note_tv);
        learnMoreRow = findViewById(R.id.firmware_learn_more_row);
        latestTip = findViewById(R.id.firmware_latest_tip);
        upgradeButton = (TextView) findViewById(R.id.firmware_upgrade_btn);
        ((ImageView) findViewById(R.id.comm_topbar_back)).setOnClickListener(view -> onBackClicked(view));
        learnMoreRow.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        // Show "learn more" only when the release note is cut off on its last line
        releaseNoteText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtil.debug(tag, "detailTv onGlobalLayout");
                // The listener stays registered until the note has text, so it checks again on the
                // layout pass after the fetched note arrives. It then removes itself so the check
                // runs only once.
                if (!TextUtils.isEmpty(FirmwareActivity.this.releaseNoteText.getText())) {
                    Layout layout = FirmwareActivity.this.releaseNoteText.getLayout();
                    int lastLine = FirmwareActivity.this.releaseNoteText.getLineCount() - 1;
                    // An ellipsis count above zero on the last line means the text was cut there.
                    if (layout != null && lastLine >= 0 && layout.getEllipsisCount(FirmwareActivity.this.releaseNoteText.getLineCount() - 1) > 0) {
                        FirmwareActivity.this.learnMoreRow.setVisibility(0);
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
        RequestResult result = (RequestResult) message.obj;
        // 1001 carries firmware info, 1002 upgrade status and 1003 the upgrade request result. A
        // failed status result is ignored.
        switch (message.what) {
            case 1001:
                setLoading(false);
                FirmwareInfo info = null;
                if (result.isSuccess()) {
                    info = (FirmwareInfo) result.getData();
                } else {
                    ToastUtil.show(this, getString(R.string.firmware_failed_to_fetch_firmware_info));
                }
                showFirmwareInfo(info);
                return false;
            case 1002:
                if (result.isSuccess()) {
                    applyUpgradeStatus((UpgradeStatus) result.getData());
                    return false;
                }
                return false;
            case 1003:
                onUpdateResult(result.isSuccess());
                return false;
            default:
                return false;
        }
    }

    /**
     * The loading dialog stays up until the 1003 result reaches onUpdateResult.
     */
    private void onUpdateConfirmed(DialogInterface dialog2, int i) {
        RequestManager.getInstance().requestUpgrade(handler, this, device);
        dialog2.dismiss();
        setLoading(true);
    }

    private void initState() {
        device = (MeshPlcDevice) ((AppContext) getApplication()).getDevice();
        progressDialog = new LoadingDialog(this).setMessage(R.string.title_waiting);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.firmware_learn_more_row) {
            // Lifting the line limit shows the whole note, and the row is hidden because there is
            // nothing more to reveal.
            releaseNoteText.setMaxLines(Integer.MAX_VALUE);
            learnMoreRow.setVisibility(8);
        } else if (view.getId() == R.id.firmware_upgrade_btn) {
            showUpdateDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initState must run first because it creates the loading dialog that setLoading uses
        // below.
        initState();
        initViews();
        // Hidden again when the firmware info result (1001) arrives.
        setLoading(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its window.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests repeat on every resume, so the screen reflects the device again on return
        // from another screen.
        RequestManager.getInstance().requestUpgradeStatus(handler, this, device);
        RequestManager.getInstance().requestFirmwareInfo(handler, this, device);
    }
}
