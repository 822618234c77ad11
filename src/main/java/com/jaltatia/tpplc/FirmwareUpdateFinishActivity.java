package com.jaltatia.tpplc;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Final upgrade screen. The back key is ignored, and the app returns home on its own after 3000
 * ms.
 */
public class FirmwareUpdateFinishActivity extends BaseActivity {
    private final Runnable finishTask = () -> onDelayElapsed();

    private void onDelayElapsed() {
        openMainActivity(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.firmware_finish_update);
        messageHandler.postDelayed(this.finishTask, 3000);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task keeps openMainActivity from running after the screen is gone.
        super.onDestroy();
        Handler handler = this.messageHandler;
        if (handler != null) {
            messageHandler.removeCallbacks(this.finishTask);
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Block the back key on this screen
        if (i == 4) {
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }
}
