/*
 * Sends one entry's enabled state to the device in the background while the adapter's loading
 * dialog shows. The result is then applied back on the UI thread.
 */
package com.jaltatia.tpplc.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.ToastUtil;

class EntrySwitchTask extends AsyncTask<Void, Void, ApiResult> {
    final EntrySwitchListener listener;
    final boolean checked;
    ScheduleEntry entry;

    EntrySwitchTask(EntrySwitchListener listener, boolean checked) {
        this.listener = listener;
        this.checked = checked;
    }

    @Override
    protected void onPreExecute() {
        // A copy carries the new state, so the listed entry changes only after the device accepts
        // it.
        this.entry = ScheduleEntry.copyOf(listener.entry);
        entry.setEnabled(checked);
        listener.adapter.loadingDialog.show();

    }

    @Override
    protected void onPostExecute(ApiResult result) {
        onResult(result);
    }

    private void onResult(ApiResult result) {
        // 隐藏进度
        listener.adapter.loadingDialog.dismiss();

        if (result.isSuccess()) {
            // 切换成功，更新条目的启用状态
            listener.entry.setEnabled(entry.isEnabled());
        } else {
            // On failure the switch is set back to its state before the toggle, and then any error
            // text is shown as a toast.
            listener.button.setCheck(!checked);
            // 提示错误
            String errorMessage = result.getErrorMessage(listener.adapter.context);
            if (!TextUtils.isEmpty(errorMessage)) {
                ToastUtil.showToastText(listener.adapter.context, errorMessage);
            }
        }
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        // Runs off the UI thread and sends the copy prepared in onPreExecute.
        return listener.adapter.device.applyScheduleEntry(entry, listener.adapter.context);
    }
}
