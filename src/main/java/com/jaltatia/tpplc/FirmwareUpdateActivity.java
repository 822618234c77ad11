/*
 * Shows a device firmware upgrade as three stages (download, update and reboot) on one main bar
 * split 33/34/33, with two short bridge bars animated between the stages. onCreate either starts a
 * new upgrade or queries one already running, and onMessage turns each reply and timer tick into
 * the next step. Download progress fills the first segment and the first bridge runs. A timer
 * lasting the reported upgrade time fills the update segment, the second bridge runs, and a timer
 * lasting the reboot time fills the last segment before the finish screen opens. The flags
 * stopped, downloadComplete and upgradeState decide whether polling goes on and which stage shows
 * a failure; a failure also unlocks back navigation.
 */
package com.jaltatia.tpplc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.ConnectionInfo;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.OperationResult;
import com.jaltatia.tpplc.core2.SignalInfo;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references, stage weights, flags and timers that the message handler, the timer
 * tasks and the lifecycle methods share.
 */
public class FirmwareUpdateActivity extends BaseActivity implements View.OnClickListener {

    private TextView progressText;
    private ProgressBar progressBar;
    private View downloadStatusView;
    private View updateStatusView;
    private View rebootStatusView;
    private View backButton;
    private ImageView downloadStatusImage;
    private ImageView updateStatusImage;
    private ImageView rebootStatusImage;
    private TextView downloadStatusText;
    private TextView updateStatusText;
    private TextView rebootStatusText;
    /**
     * Full scale of the main bar; the three stage weights below are fractions of it.
     */
    private int maxProgress = 100;
    private int downloadWeight;
    private int updateWeight;
    private int rebootWeight;
    private int processingTextColor;
    private int idleTextColor;
    private int invalidTextColor;
    /**
     * Starts true, so no polling runs until a reply with error code 0 clears it; every end or
     * failure path sets it back to true.
     */
    private boolean stopped = true;
    /**
     * Set once a polled reply reports download progress 100; after that, failures are drawn on the
     * update stage instead of the download stage.
     */
    private boolean downloadComplete = false;
    /**
     * Stays 0 until a polled reply says "upgrading", then becomes 1, after which poll replies only
     * stop polling.
     */
    private int upgradeState = 0;
    /**
     * Length in ms of the timed phase that fills the update segment, from case 280 or case 282.
     */
    private long downloadDuration;
    /**
     * Length in ms of the timed phase that fills the reboot segment.
     */
    private long updateDuration;
    /**
     * While true, the hardware back key is swallowed; only the two failure views clear it, and
     * they also show the top-bar back button.
     */
    private boolean backBlocked = true;
    /**
     * Current device from the application, read in onCreate and passed to every request.
     */
    HyFiDevice device = null;
    /**
     * Each start method cancels an earlier timer of the same kind, and each stop method cancels it
     * and nulls it.
     */
    private Timer downloadTimer;
    private Timer bridge1Timer;
    private Timer bridge2Timer;
    private Timer updateTimer;
    /**
     * Secondary bars filled by 2 per 40 ms tick, so each takes 50 ticks, about two seconds.
     */
    private ProgressBar bridge1ProgressBar;
    private ProgressBar bridge2ProgressBar;

    public FirmwareUpdateActivity(){
        // Field initializers run before this body, so maxProgress is already 100 here; the weights
        // come to 33, 34 and 33, which sum to 100, so the reboot segment ends exactly at full.
        downloadWeight = (int)(maxProgress * .33);
        updateWeight = (int)(maxProgress * .34);
        rebootWeight = (int)(maxProgress * .33);
    }

    /**
     * Must run before any view is touched, which is why onCreate calls it right after
     * setContentView.
     */
    private void initViews() {
        progressText = findViewById(R.id.firmware_update_progress_text);
        progressBar = findViewById(R.id.firmware_update_progress_bar);
        progressBar.setMax(maxProgress);
        downloadStatusView = findViewById(R.id.firmware_status_progress_download);
        updateStatusView = findViewById(R.id.firmware_status_progress_update);
        rebootStatusView = findViewById(R.id.firmware_status_progress_reboot);
        
        backButton = findViewById(R.id.comm_topbar_back);
        backButton.setOnClickListener(this);
        // Hidden until a failure view makes it visible.
        backButton.setVisibility(View.INVISIBLE);
        
        downloadStatusImage = findViewById(R.id.firmware_status_img_download);
        updateStatusImage = findViewById(R.id.firmware_status_img_update);
        rebootStatusImage = findViewById(R.id.firmware_status_img_reboot);
        
        downloadStatusText = findViewById(R.id.firmware_status_text_download);
        updateStatusText = findViewById(R.id.firmware_status_text_update);
        rebootStatusText = findViewById(R.id.firmware_status_text_reboot);
        
        idleTextColor = getResources().getColor(R.color.firmware_update_idle_text);
        processingTextColor = getResources().getColor(R.color.firmware_update_processing_text);
        invalidTextColor = getResources().getColor(R.color.common_invalid_text_color);
        
        bridge1ProgressBar = findViewById(R.id.firmware_update_progress_bridge1);
        bridge1ProgressBar.setMax(100);
        bridge2ProgressBar = findViewById(R.id.firmware_update_progress_bridge2);
        bridge2ProgressBar.setMax(100);
    }

    /**
     * Draws the download stage from a raw 0–100 figure: 100 marks the stage done, any other value
     * shows its spinner, and the main bar gets the figure scaled into the first segment.
     */
    private void showDownloadProgress(int progress) {
        if (progress == 100) {
            showDownloadDone();
        } else {
            showDownloadingState();
        }
        updateProgressText(scaleProgress(progress));
    }

    /**
     * Maps a 0–100 tick of the download timer onto the update segment, 33 to 67. For 50 the bar
     * shows 33 + 50*34/100 = 50. At 100 the update stage is marked done and the bar rests at 67.
     * Negative input is ignored.
     */
    private void onDownloadProgress(int progress){
        if (progress < 0) {
            return;
        }
        if (progress >= maxProgress){
            showUpdateDone();
            updateProgressText(downloadWeight + updateWeight);
        }else{
            setUpdatingState(true);
            updateProgressText(downloadWeight + progress*updateWeight/maxProgress);
        }
    }
    
    /**
     * Maps update-timer ticks onto the reboot segment. For 50: 67 + 50*33/100 = 67 + 16 = 83, with
     * integer division. Reaching 100 marks reboot done, fills the bar and hands over to the finish
     * screen through setDone.
     */
    private void onUpdateProgress(int progress){
        if (progress < 0) {
            return;
        }
        if (progress >= maxProgress){
            showRebootDone();
            updateProgressText(maxProgress);
            setDone(true);
        }else{
            showRebootingState();
            updateProgressText(downloadWeight + updateWeight + progress*rebootWeight/maxProgress);
        }
    }
    
    /**
     * Negatives clamp to 0, and 100 or more gives exactly 33. For 50: 33*50/100 = 1650/100 = 16.
     */
    private int scaleProgress(int progress){
        if (progress <= 0) {
            progress = 0;
        }
        else if(progress >= 100){
            progress =  downloadWeight;
        }else {
            progress = downloadWeight * progress/maxProgress;
        }
        return progress;
    }
    
    /**
     * true swaps the update check image for its spinner in the processing color; false restores
     * the image in the idle color.
     */
    private void setUpdatingState(boolean updating){
        int textColor;
        if(updating) {
            updateStatusImage.setVisibility(View.GONE);
            updateStatusView.setVisibility(View.VISIBLE);
            textColor = processingTextColor;
        }else {
            updateStatusImage.setVisibility(View.VISIBLE);
            updateStatusView.setVisibility(View.GONE);
            textColor = idleTextColor;
        }
        updateStatusText.setTextColor(textColor);
    }
    
    /**
     * Label and main bar are set together, so they show the same value.
     */
    private void updateProgressText(int progress){
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    
    /**
     * The stopped check comes after the query, so a run already posted still sends one query after
     * stopped is set; only the run after it is skipped.
     */
    private void pollStatus() {
        messageHandler.postDelayed(new Runnable() {
            public void run() {
                // poll the status every 100 ms until stopped
                PlcDataCenter.getInstance().queryUpgradeStatus(messageHandler, getApplicationContext(), device);
                if (!stopped) {
                    pollStatus();
                }
            }
        }, 100);
    }

    /**
     * Ends the flow: polling stops and the finish screen replaces this one.
     */
    private void setDone(boolean done){
        stopped = done;
        startActivityWithAnim(new Intent(this, FirmwareUpdateFinishActivity.class));
        finish();
    }

    /**
     * Used instead of upgradeFirmware when onCreate finds the device reporting upgrade state 2.
     */
    private void requestDeviceUpgrade(){
        PlcDataCenter.getInstance().requestUpgrade(messageHandler, getApplicationContext(), device);
    }
    
    /**
     * One tick of the first bridge; once full, its timer stops and the update stage switches to
     * its spinner.
     */
    private void advanceBridge1(){
        int progress = bridge1ProgressBar.getProgress()+2;
        if(progress >= 100) {
            bridge1ProgressBar.setProgress(100);
            stopBridge1Timer();
            setUpdatingState(true);
        }else{
            bridge1ProgressBar.setProgress(progress);
        }
    }
    
    /**
     * One tick of the second bridge; once full, its timer stops and the update timer starts the
     * reboot segment.
     */
    private void advanceBridge2(){
        int progress = bridge2ProgressBar.getProgress()+2;
        if(progress >= 100) {
            stopBridge2Timer();
            bridge2ProgressBar.setProgress(100);
            startUpdateTimer();
        }else{
            bridge2ProgressBar.setProgress(progress);
        }
    }
    
    private void showDownloadingState(){
        downloadStatusImage.setVisibility(View.GONE);
        downloadStatusView.setVisibility(View.VISIBLE);
        downloadStatusText.setTextColor(processingTextColor);
    }
    
    private void showDownloadDone(){
        downloadStatusView.setVisibility(View.GONE);
        downloadStatusImage.setImageResource(R.drawable.wireless_check_box_selected);
        downloadStatusImage.setVisibility(View.VISIBLE);
        downloadStatusText.setTextColor(processingTextColor);
    }
    
    /**
     * Besides marking the download failed, this disables the update check box and unlocks both the
     * back key and the top-bar button.
     */
    private void showDownloadFailed(){
        downloadStatusView.setVisibility(View.GONE);
        downloadStatusImage.setImageResource(R.drawable.firmware_update_fail);
        downloadStatusImage.setVisibility(View.VISIBLE);
        downloadStatusText.setTextColor(invalidTextColor);
        updateStatusImage.setImageResource(R.drawable.wireless_check_box_disable);
        setUpdatingState(false);
        backBlocked = false;
        backButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Stops the first bridge and fills it so it does not keep animating beside the failure mark;
     * the download marker is left as it was.
     */
    private void showUpdateFailed(){
        stopBridge1Timer();
        bridge1ProgressBar.setProgress(100);
        updateStatusView.setVisibility(View.GONE);
        updateStatusImage.setImageResource(R.drawable.firmware_update_fail);
        updateStatusImage.setVisibility(View.VISIBLE);
        updateStatusText.setTextColor(invalidTextColor);
        backBlocked = false;
        backButton.setVisibility(View.VISIBLE);
    }
    
    private void showUpdateDone(){
        updateStatusView.setVisibility(View.GONE);
        updateStatusImage.setImageResource(R.drawable.wireless_check_box_selected);
        updateStatusImage.setVisibility(View.VISIBLE);
        updateStatusText.setTextColor(processingTextColor);
    }
    
    private void showRebootingState(){
        rebootStatusImage.setVisibility(View.GONE);
        rebootStatusView.setVisibility(View.VISIBLE);
        rebootStatusText.setTextColor(processingTextColor);
    }
    
    private void showRebootDone(){
        rebootStatusView.setVisibility(View.GONE);
        rebootStatusImage.setImageResource(R.drawable.wireless_check_box_selected);
        rebootStatusImage.setVisibility(View.VISIBLE);
        rebootStatusText.setTextColor(processingTextColor); 
    }
    
    /**
     * Drives the update segment by wall-clock time. Every 50 ms it posts code 274 with the elapsed
     * share of downloadDuration as a percent, so 1500 ms into 3000 ms gives 50. When time is up it
     * posts 100 and cancels itself; a duration of 0 sends 100 on the first tick.
     */
    private void startDownloadTimer(){
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        final long startTime = System.currentTimeMillis();
        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                // The task runs on the Timer thread, so each tick is posted to messageHandler and
                // the views are only touched in onMessage.
                Message msg = messageHandler.obtainMessage(274); 
                long elapseTime =  curTime - startTime;
                if(elapseTime < downloadDuration){
                    msg.arg1 = (int) (elapseTime / (double) (downloadDuration) * 100);
                }else{
                    msg.arg1 = 100;
                    stopDownloadTimer();
                }
                msg.sendToTarget();
            }}, 0, 50);
    }
    
    /**
     * Resets the bar to 0 on each call, then posts code 276 every 40 ms, leaving the bar to
     * onMessage.
     */
    private void startBridge1Timer(){
        if (bridge1Timer != null) {
            bridge1Timer.cancel();
        }
        bridge1ProgressBar.setProgress(0);
        bridge1Timer = new Timer();
        bridge1Timer.schedule(new TimerTask(){
            @Override 
            public void run() {
                Message msg = messageHandler.obtainMessage(276);
                msg.sendToTarget();
            }}, 0, 40);
    }
    
    /**
     * Same scheme for the second bridge with code 277; case 274 starts it once the update segment
     * is full.
     */
    private void startBridge2Timer(){
        if (bridge2Timer != null) {
            bridge2Timer.cancel();
        }
        bridge2ProgressBar.setProgress(0);
        bridge2Timer = new Timer();
        bridge2Timer.schedule(new TimerTask(){

            @Override
            public void run() {
                Message msg = messageHandler.obtainMessage(277);
                msg.sendToTarget();
            }}, 0, 40);
    }
    
    /**
     * Same timing scheme as the download timer, but with updateDuration and code 275; it fills the
     * reboot segment.
     */
    private void startUpdateTimer(){
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        final long startTime = System.currentTimeMillis();
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask(){

            @Override 
            public void run() {
                long curTime = System.currentTimeMillis();
                Message msg = messageHandler.obtainMessage(275); 
                long elapseTime =  curTime - startTime;
                if(elapseTime < updateDuration){
                    msg.arg1 = (int) (elapseTime / (double) (updateDuration) * 100);
                }else{
                    msg.arg1 = 100;
                    stopUpdateTimer();
                }
                msg.sendToTarget();
            }}, 0, 50);
    }

    /**
     * The null checks let onDestroy call all four stops whatever stage the flow reached.
     */
    private void stopBridge1Timer(){
        if(bridge1Timer != null){
            bridge1Timer.cancel();
            bridge1Timer = null;
        }
    }
    
    private void stopBridge2Timer(){
        if(bridge2Timer != null){
            bridge2Timer.cancel();
            bridge2Timer = null;
        }
    }
    
    private void stopDownloadTimer(){
        if(downloadTimer != null){
            downloadTimer.cancel();
            downloadTimer = null;
        }
    }

    private void stopUpdateTimer(){
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Codes 274 to 277 are posted by this activity's own timers; the others carry results in
        // arg1 and obj, read as below.
        switch (msg.what) {
            case 274:
                onDownloadProgress(msg.arg1);
                // The end of the update segment starts the second bridge, which in turn starts the
                // reboot phase.
                if(msg.arg1 >= 100) {
                    startBridge2Timer();
                }
                break;
            case 275:
                onUpdateProgress(msg.arg1);
                break;
            case 276:
                advanceBridge1();
                break;
            case 277:
                advanceBridge2();
                break;
            case 278:
                showDownloadProgress(msg.arg1);
                break;
            case 279:
                // A nonzero arg1 counts as success. The first bridge starts, and the firmware goes
                // straight to the device when it supports the function list and reports an upgrade
                // status index above 0; otherwise it goes through the web path, which also sends
                // the firmware and hardware versions.
                if(msg.arg1 != 0){
                    startBridge1Timer();
                    if(device.isFunctionListSupported() && device.getUpgradeStatus() != null && device.getUpgradeStatus().getIndex() > 0){
                        PlcDataCenter.getInstance().uploadFirmwareToDevice(messageHandler, FirmwareUpdateActivity.this, device.getServerFirmware(), device.getToken(), device.getIp());    
                    }else{
                        PlcDataCenter.getInstance().uploadFirmwareToWeb(messageHandler, FirmwareUpdateActivity.this, device.getServerFirmware(), device.getToken(), device.getIp(), device.getFirmwareVer(), device.getHardwareVer());    
                    }
                }else{
                    showDownloadFailed();
                }
                break;
            case 280:
                // The durations here are used as given, without the seconds-to-ms multiply that
                // case 282 applies; a failed result is drawn on the update stage.
                OperationResult res = (OperationResult)msg.obj;
                if(res.isSuccess()){
                    // As with a polled "upgrading" reply: the first timed phase lasts the upgrade
                    // time, the second the reboot time.
                    downloadDuration = res.getUpgradeTime();
                    updateDuration = res.getRebootTime();
                    startDownloadTimer();
                }else{
                    showUpdateFailed();
                }
                break;
            case 281:{
                // Polling starts only when arg1 is 0 and the error code is 0; the inner break
                // leaves the switch early, so the failure view below is skipped.
                if(msg.arg1 == 0) {
                    SignalInfo upgradeResult = (SignalInfo)msg.obj;
                    if (upgradeResult.getErrorCode() == 0) {
                        stopped = false;
                        pollStatus();
                        break;
                    }
                }
                showDownloadFailed();
                break;
            }
            case 282:
                if (upgradeState == 1){
                    // upgrade already in progress, stop polling
                    stopped = true;
                    break;
                }
                if (msg.arg1 == 0) {
                    ConnectionInfo status = (ConnectionInfo) msg.obj;
                    // A missing status, "idle" or "fail" ends polling and shows failure on the
                    // update stage if the download had completed, otherwise on the download stage.
                    if (status == null || "idle".equalsIgnoreCase(status.getStatus()) || "fail".equalsIgnoreCase(status.getStatus())){
                        stopped = true;
                        if (status != null && "fail".equalsIgnoreCase(status.getStatus()) && status.getDownloadProgress() < 0 && !downloadComplete) {
                            showDownloadFailed();
                            stopped = true;
                        }
                        if(downloadComplete){
                            showUpdateFailed();                                
                        }else{
                            showDownloadFailed();
                        }
                        break;
                    }
                    int result = status.getDownloadProgress();
                    // Once the download is complete, the download marker stays done and later
                    // polled figures do not redraw it.
                    if(!downloadComplete){
                        showDownloadProgress(status.getDownloadProgress());    
                    }

                    // startBridge1Timer resets the bridge to 0, so each reply with 100 that
                    // arrives before "upgrading" restarts the first bridge.
                    if (result == 100){
                        downloadComplete = true;
                        startBridge1Timer();
                    }
                    // "upgrading" moves the flow from polling to local timers: upgradeState makes
                    // later poll replies only stop polling, and the download timer takes over the
                    // update segment.
                    if ("upgrading".equalsIgnoreCase(status.getStatus())) {
                        upgradeState = 1;
                        // The device reports both durations in seconds, so an upgrade time of 30
                        // gives a 30000 ms download phase.
                        downloadDuration = status.getUpgradeTime()*1000;
                        updateDuration = status.getRebootTime()*1000;
                        Logger.error("FirmwareUpdateActivity", "download done");
                        stopped = true;
                        startDownloadTimer();
                    }
                } else {
                    // A nonzero arg1 is treated as a failed poll, drawn on whichever stage the
                    // download flag selects.
                    stopped = true;
                    if(downloadComplete){
                        showUpdateFailed();                                
                    }else{
                        showDownloadFailed();
                    }
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onClick(View v) {
        // Only the top-bar back button is handled here; it becomes visible only after a failure.
        switch (v.getId()) {
            case R.id.comm_topbar_back:{
                finish();
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update);

        initViews();

        // Every later request reads this device, so it must be set before the upgrade starts
        // below.
        device = (HyFiDevice) ((AppContext) getApplication()).getCurrentDevice();
        // Starts a fresh upgrade unless the device supports the function list and reports upgrade
        // state 2. In that case the upgrade already running is queried instead. The null check
        // must come before getIndex().
        if(!device.isFunctionListSupported() || device.getUpgradeStatus() == null || device.getUpgradeStatus().getIndex() != 2){
            PlcDataCenter.getInstance().upgradeFirmware(messageHandler, this, device.getServerFirmware());
        }else{
            requestDeviceUpgrade();   
        }
        // Shows the download spinner at once, before any reply arrives.
        showDownloadingState();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // polling and the stage timers end with the screen
        stopped = true;
        stopDownloadTimer();
        stopUpdateTimer();
        stopBridge1Timer();
        stopBridge2Timer();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key while blocked; other keys, and back after a
        // failure, fall through to the default handling.
        if(backBlocked && keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
