package com.jaltatia.tpplc.core2;

/**
 * A firmware upgrade status: its state, download progress, upgrade and reboot times in seconds
 * and error code. upgradeTime, rebootTime and errorCode stay -1 and status stays "" until set.
 */
public class ConnectionInfo {

    private String status = "";
    private int downloadProgress;
    private int upgradeTime = -1;
    private int rebootTime = -1;
    private int errorCode = -1;

    public String getStatus() {
        return status;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(int upgradeTime) {
        this.upgradeTime = upgradeTime;
    }

    public int getRebootTime() {
        return rebootTime;
    }

    public void setRebootTime(int rebootTime) {
        this.rebootTime = rebootTime;
    }
}
