/*
 * Application subclass that publishes itself through the static instance field when constructed
 * and holds the currently selected Device. In onCreate it finds its own entry among the running
 * processes. It runs the version check and local-data migration only when that process name does
 * not end with the remote suffix string, and it deletes expired firmware in every process. exit
 * marks the app as exiting, clears the static reference and kills the process.
 */
package com.jaltatia.tpplc.core;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.AppVersionManager;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.net.FirmwareHelper;

import java.util.List;

public class AppContext extends Application {
    private Device currentDevice;

    public static AppContext instance;
    public static boolean exiting;

    public AppContext() {
        instance = this;
    }

    public static void exit() {
        exiting = true;
        instance.clearInstance();
        Process.killProcess(Process.myPid());
    }

    private void initMainProcess() {
        // The version check comes first: the migration runs only after an upgrade.
        AppVersionManager.checkVersion(this);
        AppConfigManager.getInstance(this).migrateLocalData();
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(Device currentDevice) {
        this.currentDevice = currentDevice;
    }

    public void clearInstance() {
        instance = null;
    }

    public void markExiting() {
        exiting = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // If the process list is null, or the own pid is not in it, the main-process
        // initialisation is skipped entirely.
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.pid == pid) {
                    // 远程进程不做主进程的初始化
                    String processName = processInfo.processName;
                    if (!processName.endsWith(getString(R.string.remote)))
                        initMainProcess();
                    break;
                }
            }
        }
        // Runs after the process check, whether or not initMainProcess ran.
        FirmwareHelper.deleteExpiredFirmware();
    }
}
