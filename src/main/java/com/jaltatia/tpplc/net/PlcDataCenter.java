/*
 * Runs device, discovery and firmware work on one shared single-thread executor, so queued tasks
 * run one at a time in submission order. Results reach the caller's Handler as Messages with fixed
 * what codes. Each public method returns at once; the work, and in most methods the reply, happens
 * on the executor thread. The class is a lazily created singleton whose enabled flag only affects
 * device search. Firmware work goes through FirmwareDownloader, then a FirmwareHelper upload, with
 * progress on 278, download completion on 279 and upload result on 280.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jaltatia.tpplc.core2.StaticHandler.MessageListener;
import com.jaltatia.tddp.TddpDiscovery;
import com.jaltatia.tpplc.core2.FirmwareInfo;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.OperationResult;
import com.jaltatia.tpplc.core2.PageChangeListener;
import com.jaltatia.tpplc.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlcDataCenter {

    /**
     * When false, searchDevices replies at once without starting discovery.
     */
    private boolean enabled = true;

    /**
     * One static worker shared by every caller, so a long discovery delays each operation queued
     * after it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();


    private static void execute(Runnable runnable) {

        executor.execute(runnable);
    }


    /**
     * volatile, so with the double-checked locking in getInstance no thread sees a partly built
     * instance.
     */
    private static volatile PlcDataCenter instance;

    public static PlcDataCenter getInstance() {
        if (instance == null) {
            synchronized (PlcDataCenter.class) {
                if (instance == null) {
                    instance = new PlcDataCenter();
                }
            }
        }
        return instance;
    }


    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Sends one LED request per MAC on its own Timer, spaced 2 s apart from 1 s: MACs 0, 1 and 2
     * run at 1 s, 3 s and 5 s. Each non-null result is posted as what 258 with arg1 1 for on, 0
     * for off. The executor task ends after scheduling, so these requests run outside the
     * executor.
     */
    public void switchAllPlcLeds(final Context context, final Handler handler,
                                 final HyFiDevice device, final boolean on, final List<String> macs) {

        execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < macs.size(); i++) {

                    final List<String> list = new ArrayList<String>();
                    list.add(macs.get(i));

                    // Each timer cancels itself after its single run, which ends its thread.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Logger.verbose("DataCenter", "switch all PLC Leds. mac list size = " + list.size());

                            ApiResult result = device.applyLedState(on, list, context);
                            if (null != result) {
                                Message message = handler.obtainMessage();
                                message.what = 258;
                                message.arg1 = on ? 1 : 0;
                                message.obj = result;
                                message.sendToTarget();
                            }
                            timer.cancel();
                        }
                    }, 1000 + 2000 * i);
                }
            }
        });

    }


    /**
     * Posts what 257 with a Bundle holding the list position, the device's PLC MAC and the result,
     * even when the result is null.
     */
    public void switchPapLed(final Context context, final Handler handler,
                             final HyFiDevice device, final boolean on, final int position) {

        execute(new Runnable() {
            @Override
            public void run() {
                Logger.verbose("DataCenter", "switch PAP led. mac = " + device.getPlcMac());
                ApiResult result = device.applyLedState(on, context);

                Message message = handler.obtainMessage();
                message.what = 257;

                Bundle data = new Bundle();
                data.putInt("position", position);
                data.putString("mac", device.getPlcMac());
                data.putSerializable("result", result);
                message.setData(data);
                message.sendToTarget();
            }
        });
    }


    /**
     * Posts what 2 with the result in obj; a null device posts nothing.
     */
    public void setNetworkName(final Context context, final Handler handler,
                               final HyFiDevice device, final String name) {

        execute(new Runnable() {
            @Override
            public void run() {
                if (null == device) return;
                ApiResult result = device.setNetworkName(name, context);
                Logger.verbose("DataCenter", "set network name, result = " + result.getErrorCode());

                Message message = handler.obtainMessage();
                message.what = 2;
                message.obj = result;
                message.sendToTarget();
            }
        });


    }

    /**
     * Marks discovery as running, then either replies 65535 with arg1 1 when disabled, or clears
     * the shared network's devices and primary device and starts discovery. Each discovery message
     * is forwarded to the handler, after which the listener sleeps 1 s and clears the running
     * flag.
     */
    public void searchDevices(final Handler handler, final Context context) {
        execute(new Runnable() {
            @Override
            public void run() {
                TddpDiscovery.setRunning(true);
                if (!enabled) {
                    Message msg = handler.obtainMessage(65535);
                    msg.arg1 = 1;
                    msg.sendToTarget();
                    TddpDiscovery.setRunning(false);
                    return;
                }

                TddpDiscovery discovery = new TddpDiscovery(context);
                discovery.setListener(new MessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        handler.sendMessage(msg);

                        try {
                            //休眠1s
                            Thread.sleep(1000);
                            TddpDiscovery.setRunning(false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Cleared before start so this search's results replace the previous ones instead
                // of merging with them.
                HyFiNetwork.getInstance().clearPlcDevices();
                HyFiNetwork.getInstance().clearDevices();
                HyFiNetwork.getInstance().setPrimaryDevice((HyFiDevice) null);

                discovery.start();
                // Cleared again once start returns, whether or not the listener has run.
                TddpDiscovery.setRunning(false);
            }
        });


    }

    /**
     * Maps the downloader's listener to messages: progress as 278 with the percent in arg1,
     * success as a final 278 with 100 followed by 279 with arg1 1, failure as 279 with arg1 0.
     * Progress messages come from the downloader's timer thread.
     */
    public void upgradeFirmware(final Handler handler,
                                final Context context, final FirmwareInfo f) {
        execute(new Runnable() {
            @Override
            public void run() {

                FirmwareDownloader dl = new FirmwareDownloader();
                dl.setListener(new PageChangeListener() {
                    @Override
                    public void onProgress(int percent) {
                        Message msg = handler.obtainMessage(278);
                        msg.arg1 = percent;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFinished(int code) {
                        if (1 == code) {
                            Message msg = handler.obtainMessage(278);
                            msg.arg1 = 100;
                            msg.sendToTarget();
                        }

                        Message msg = handler.obtainMessage(279);
                        msg.arg1 = code; // 1 for ok, 0 for fail
                        msg.sendToTarget();
                    }
                });

                dl.downloadFirmware(f, context);
            }
        });


    }

    /**
     * Posts what 280 with the parsed result of the app POST upload; the empty string from a failed
     * upload is parsed as well.
     */
    public void uploadFirmwareToDevice(final Handler handler, final Context context,
                                       final FirmwareInfo info, final String cookie, final String ip) {

        execute(new Runnable() {
            @Override
            public void run() {
                String result = FirmwareHelper.upgradeViaAppPost(context, info, cookie, ip);

                OperationResult ret = OperationResult.parseUpgrade(result);
                Message msg = handler.obtainMessage(280);
                msg.obj = ret;
                msg.sendToTarget();
            }
        });


    }

    public void uploadFirmwareToWeb(final Handler handler, final Context context,
                                    final FirmwareInfo info, final String base64KeyPwd, final String ip,
                                    final String fw, final String hw) {

        execute(new Runnable() {
            @Override
            public void run() {
                String result = FirmwareHelper.upgradeViaWebForm(context, info, base64KeyPwd, ip, fw, hw);
                OperationResult ret = OperationResult.parseProgress(result);

                // The check runs even after a failed upload, but only a successful result with a
                // non-empty check reply gets error code 1.
                String check = FirmwareHelper.checkFirmwareStatus(ip, base64KeyPwd);
                if (ret.isSuccess() && !TextUtils.isEmpty(check)) ret.setErrCode(1);

                Message msg = handler.obtainMessage(280);
                msg.obj = ret;
                msg.sendToTarget();
            }
        });


    }


    /**
     * Replies with what=281 and the upgrade result in obj. arg1 is 0 on success and 1 on failure, the
     * opposite of the 1-for-ok convention used by 279.
     */
    public void requestUpgrade(final Handler handler, final Context context,
                             final HyFiDevice device) {

        execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(281);

                ApiResult result = device.requestUpgrade(context);
                message.obj = result.getData();
                message.arg1 = result.isSuccess() ? 0 : 1;
                message.sendToTarget();
            }
        });


    }

    /**
     * Works like requestUpgrade, but replies with what=282 and the upgrade status.
     */
    public void queryUpgradeStatus(final Handler handler, final Context context,
                               final HyFiDevice device) {

        execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(282);

                ApiResult result = device.fetchUpgradeProgress(context);
                message.obj = result.getData();
                message.arg1 = result.isSuccess() ? 0 : 1;
                message.sendToTarget();
            }
        });


    }


}
