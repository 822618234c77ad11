/*
 * Shows a firmware upgrade's progress in three steps, download, update and reboot. Upgrade status
 * is polled once a second through PlcDataCenter, and each 282 reply goes to handleStatus, which
 * scales download progress into the first 30%. Once the download reaches 100, polling stops and
 * two timed animations take over: 30 to 70% over the device's upgrade time, then 70 to 100% over
 * its reboot time. Each animation's end callback advances the step labels, and the last one opens
 * the finish screen. A failed status request, or a third idle or fail reply, shows a dialog whose
 * OK closes the screen, and back is blocked throughout.
 */
package com.jaltatia.tpplc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.ConnectionInfo;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

public class FirmwareUpdatingActivity extends BaseActivity {
    /**
     * Status replies arrive here and the delayed polls run through it too, so removing its
     * callbacks in onDestroy stops both.
     */
    private final Handler handler = new Handler(this::onStatusMessage);
    private ObjectAnimator rotationAnimator;
    private ValueAnimator progressAnimator;
    private StyledAlertDialog failDialog;
    private HyFiDevice device;
    /**
     * Last status received, even from a failed request; the animations read the upgrade and reboot
     * times from it.
     */
    private ConnectionInfo firmwareStatus;
    /**
     * Counts idle or fail replies and is never reset, so the third one in the session shows the
     * failure dialog.
     */
    private int pollCount = 0;
    private View loadingView;
    private TextView progressText;
    private TextView downloadText;
    private TextView updateText;
    private TextView rebootText;
    private View step1Line;
    private View step2Line;
    private ImageView updateIcon;
    private ImageView rebootIcon;

    /**
     * The reply comes back to handler as message 282.
     */
    private void startPolling() {
        PlcDataCenter.getInstance().queryUpgradeStatus(handler, this, device);
    }

    private boolean onStatusMessage(Message message) {
        // 282: the status in obj, arg1 0 when the request succeeded
        if (message.what == 282) {
            // Stored before arg1 is checked, so a failed reply also replaces the previous status.
            firmwareStatus = (ConnectionInfo) message.obj;
            if (message.arg1 == 0) {
                handleStatus();
            } else {
                showDownloadFailed();
            }
        }
        return false;
    }

    private void updateProgressFrom(ValueAnimator animation) {
        // The value is an Integer because the animator is built with ofInt.
        setProgressPercent((Integer) animation.getAnimatedValue());
    }

    private void onFailDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    private void setProgressPercent(int percent) {
        progressText.setText(getString(R.string.common_percent_format, percent));
    }

    /**
     * Does nothing until a status has been received. A running progress animation is cut off
     * first. durationMs comes from the device status, e.g. the upgrade time for the 30 to 70 step.
     */
    private void animateProgress(long durationMs, final Animator.AnimatorListener listener, int start, int end) {
        if (firmwareStatus == null) {
            return;
        }
        // Ends a running animator without firing its end listener, so the replaced phase never
        // advances the steps.
        stopProgressAnimation();
        progressAnimator = ValueAnimator.ofInt(start, end)
                .setDuration(durationMs);
        progressAnimator.addUpdateListener(animation -> updateProgressFrom(animation));
        // Linear timing makes the percent rise steadily; 30 to 70 over 40000 ms adds one percent a
        // second.
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(listener);
        progressAnimator.start();
    }

    private void showDownloadFailed() {
        Logger.info("FirmwareUpdatingActivity", "TMP_BH_FAILED, system_fail_to_download_fw");
        // Built once; the isShowing check means repeated failures show it only once.
        if (failDialog == null) {
            failDialog = new StyledAlertDialog.Builder(this).setMessage(R.string.system_fail_to_download_fw).setPositiveButton(R.color.comm_blue, R.string.title_ok, (dialog, which) -> onFailDialogOk(dialog, which)).create();
        }
        if (!failDialog.isShowing()) {
            failDialog.show();
        }
    }

    private void startLoadingSpinner() {
        stopSpinner();
        // One full turn per second, repeated until stopSpinner ends it.
        rotationAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0.0f, 359.0f)
                .setDuration(1000L);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();
    }

    private void startRebootAnimation() {
        Logger.info("FirmwareUpdatingActivity", "startRebooting");
        ConnectionInfo status = firmwareStatus;
        if (status == null) {
            return;
        }
        // Rebooting fills the progress from 70% to 100%; the device reports seconds
        animateProgress(status.getRebootTime() * 1000L, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only when the animation completes by itself, because stopProgressAnimation
                // removes listeners first.
                FirmwareUpdatingActivity.this.handleRebooted();
            }
        }, 70, 100);
    }

    private void startUpdateAnimation() {
        Logger.info("FirmwareUpdatingActivity", "startUpdating");
        ConnectionInfo status = firmwareStatus;
        if (status == null) {
            return;
        }
        // Updating fills the progress from 30% to 70%
        animateProgress(status.getUpgradeTime() * 1000L, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FirmwareUpdatingActivity.this.handleUpdated();
            }
        }, 30, 70);
    }

    private void stopSpinner() {
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            // end() stops the endless repeat, and nulling the field lets the next start build a
            // fresh animator.
            rotationAnimator.end();
            rotationAnimator = null;
        }
    }

    private void stopProgressAnimation() {
        if (progressAnimator == null || !progressAnimator.isRunning()) {
            return;
        }
        // Listeners go first because end() would otherwise call onAnimationEnd and advance to the
        // next step as though the phase had finished.
        progressAnimator.removeAllListeners();
        progressAnimator.end();
    }

    private void scheduleStatusPoll() {
        // The next query is scheduled only after a reply is handled, so polls never overlap and
        // are one second apart.
        handler.postDelayed(() -> startPolling(), 1000L);
    }

    private void handleDownloaded() {
        Logger.info("FirmwareUpdatingActivity", "handleDownloaded");
        // Jumps to 30% whatever the last scaled download value was, since the update animation
        // starts from 30.
        setProgressPercent(30);
        downloadText.setText(R.string.common_downloaded);
        downloadText.setTextColor(getResources().getColor(R.color.text_color_content_default));
        step1Line.setBackgroundResource(R.color.text_color_active);
        updateIcon.setImageResource(R.drawable.ic_step_done);
        updateText.setText(R.string.common_updating);
        updateText.setTextColor(getResources().getColor(R.color.text_color_content_default));
        // No more polling after this; the remaining steps are timed only by the animations.
        startUpdateAnimation();
    }

    private void handleRebooted() {
        Logger.info("FirmwareUpdatingActivity", "handleRebooted");
        rebootText.setText(R.string.firmware_status_rebooted);
        rebootText.setTextColor(getResources().getColor(R.color.text_color_content_default));
        // Final step: the finish screen takes over.
        startActivityWithAnim(new Intent(this, FirmwareUpdateFinishActivity.class));
    }

    private void handleUpdated() {
        Logger.info("FirmwareUpdatingActivity", "handleUpdated");
        updateText.setText(R.string.common_updated);
        updateText.setTextColor(getResources().getColor(R.color.text_color_content_default));
        step2Line.setBackgroundResource(R.color.text_color_active);
        rebootIcon.setImageResource(R.drawable.ic_step_done);
        rebootText.setText(R.string.setting_reboot_processing);
        rebootText.setTextColor(getResources().getColor(R.color.text_color_content_default));
        startRebootAnimation();
    }

    private void handleStatus() {
        if (firmwareStatus == null) {
            return;
        }
        String status = firmwareStatus.getStatus();
        switch (status) {
            case "preparing":
            case "downloading":
                // Downloading covers the first 30% of the overall progress
                int downloadPercent = firmwareStatus.getDownloadProgress();
                // Any value of 100 or more counts as a finished download.
                if (downloadPercent >= 100) {
                    handleDownloaded();
                    return;
                } else {
                    // Integer math scales 0..100 to 0..30; a download at 55 shows 55 * 30 / 100 =
                    // 16%.
                    setProgressPercent(downloadPercent * 30 / 100);
                    break;
                }
            case "idle":
            case "fail":
                pollCount++;
                if (pollCount >= 3) {
                    showDownloadFailed();
                    return;
                }
                break;
            default:
                // Any other status stops polling and leaves the view as it is.
                return;
        }
        // Reached only for download progress below 100 and for the first two idle or fail replies.
        scheduleStatusPoll();
    }

    private void initDevice() {
        device = (HyFiDevice) ((AppContext) getApplication()).getCurrentDevice();
        // The first poll waits a second, so initViews, called next in onCreate, has set up the
        // views before any reply is handled.
        scheduleStatusPoll();
    }

    private void initViews() {
        setContentView(R.layout.activity_firmware_updating);
        loadingView = findViewById(R.id.fw_update_loading);
        startLoadingSpinner();
        progressText = findViewById(R.id.fw_update_progress);
        setProgressPercent(0);
        downloadText = findViewById(R.id.fw_update_download_text);
        updateText = findViewById(R.id.fw_update_update_text);
        rebootText = findViewById(R.id.fw_update_reboot_text);
        step1Line = findViewById(R.id.fw_update_step1_line);
        step2Line = findViewById(R.id.fw_update_step2_line);
        updateIcon = findViewById(R.id.fw_update_update_icon);
        rebootIcon = findViewById(R.id.fw_update_reboot_icon);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDevice();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending poll and any unhandled reply so nothing runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        stopSpinner();
        // Removing the listeners first keeps handleUpdated or handleRebooted from opening the
        // finish screen after destruction.
        stopProgressAnimation();
        if (failDialog != null && failDialog.isShowing()) {
            failDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Consuming the back key, together with the empty onBackPressed, keeps the user on this
        // screen during the upgrade.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
