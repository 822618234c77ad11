/*
 * Built once from a JSON object and never changed afterwards. It is Serializable, so it can be
 * passed in an intent or bundle.
 */
package com.jaltatia.tpplc.core2;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An entry of the firmware server's list: the zip at url (md5 of the whole zip, fileSize bytes)
 * holding the image fileName, for one model, hardware version and product spec.
 */
public class FirmwareInfo implements Serializable {
    private final String url;
    private final String md5;
    private final String fileName;
    private final long fileSize;
    private final String model;
    private final String hardwareVer;
    private final String productSpec;
    private final String firmwareVer;
    private final int maxBuild;
    private final String releaseNote;

    /**
     * opt* never throws on a missing key: absent strings become "" and absent numbers 0. An empty
     * url or md5 therefore means the key was missing, never null.
     */
    public FirmwareInfo(JSONObject json) {
        url = json.optString("url");
        md5 = json.optString("md5");
        fileName = json.optString("fileName");
        // optLong also converts a numeric string, so "fileSize":"1024" gives 1024.
        fileSize = json.optLong("fileSize");
        model = json.optString("model");
        hardwareVer = json.optString("hardwareVer");
        productSpec = json.optString("productSpec");
        firmwareVer = json.optString("firmwareVer");
        // optInt truncates a fractional JSON number.
        maxBuild = json.optInt("maxBuild");
        releaseNote = json.optString("releaseNote");
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getModel() {
        return model;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getProductSpec() {
        return productSpec;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public int getMaxBuild() {
        return maxBuild;
    }

    public String getReleaseNote() {
        return releaseNote;
    }
}
