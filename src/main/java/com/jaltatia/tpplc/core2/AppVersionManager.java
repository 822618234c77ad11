/*
 * Compares the installed version code with the one kept in private preferences and records the
 * outcome in the static versionState, which isUpgraded and isSameVersion read. checkVersion must
 * run first, or versionState keeps its initial 1.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.util.FileUtils;

/**
 * 类描述: App版本管理<br/>
 */
public class AppVersionManager {

    private static SharedPreferences prefs;

    /**
     * 版本状态：1 首次使用，2 已升级，3 版本相同
     */
    public static int versionState = 1;

    /**
     * 检查版本
     *
     * @param context
     */
    public static void checkVersion(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        }
        int currVersion = FileUtils.getVersionCode(context, "com.jaltatia.tpplc");
        int oldVersion = prefs.getInt("current_version", 0);
        if (oldVersion == 0) {
            // It is the first time use this application.
            versionState = 1;
        } else if (oldVersion == currVersion) {
            versionState = 3;
            return;
        } else if (oldVersion < currVersion) {
            versionState = 2;
        } else {
            // A stored version higher than the installed one leaves versionState unchanged and
            // writes nothing.
            return;
        }
        // Reached only on first use or upgrade; commit writes synchronously.
        prefs.edit().putInt("current_version", currVersion).commit();
    }

    public static boolean isUpgraded() {
        return versionState == 2;
    }

    public static boolean isSameVersion() {
        return versionState == 3;
    }

}
