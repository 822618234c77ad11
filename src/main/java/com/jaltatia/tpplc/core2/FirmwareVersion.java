/*
 * Parses the device's firmware reply once into fields that never change. It is Serializable, so it
 * can travel between screens.
 */
package com.jaltatia.tpplc.core2;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The device's own firmware information (systool.firmwareInfo): mode 4 means an upgrade is
 * available.
 */
public class FirmwareVersion implements Serializable {
    private final boolean valid;
    private final int mode;
    private final String modelName;
    private final String versionName;
    private final String description;

    public FirmwareVersion(JSONObject json) {
        // Only the number 1 counts as valid; a missing key, 0 or 2 all give false.
        valid = json.optInt("valid") == 1;
        // A missing mode reads as 0, which is not the upgrade value 4.
        mode = json.optInt("mode");
        modelName = json.optString("modelName");
        versionName = json.optString("versionName");
        description = json.optString("description");
    }

    public boolean isValid() {
        return valid;
    }

    public int getMode() {
        return mode;
    }

    public String getModelName() {
        return modelName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }
}
