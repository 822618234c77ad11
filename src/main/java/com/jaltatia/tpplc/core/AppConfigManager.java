/*
 * Keeps one process-wide configuration object. The first getInstance call opens the app's private
 * SharedPreferences, creates a shared cipher and initialises the TDDP manager. Later calls return
 * that same object and ignore their Context argument. migrateLocalData reads the "data_encrypt"
 * flag through isDataEncrypted, runs the store migrations only while the answer is false, and then
 * sets the flag, so later calls skip them.
 */
package com.jaltatia.tpplc.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.tddp.AesCipher;
import com.jaltatia.tddp.TddpManager;
import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.core2.AppVersionManager;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.db.NetPasswordStore;
import com.jaltatia.tpplc.db.SettingsStore;
import com.jaltatia.tpplc.util.FileUtils;
import com.jaltatia.tpplc.util.SecurePrefs;

public class AppConfigManager {
    private static AppConfigManager instance;
    private static AesCipher tddpClient;
    private static SharedPreferences prefs;
    private Context context;

    private AppConfigManager() {
    }

    public static AppConfigManager getInstance(Context c) {
        if (instance == null) {
            instance = new AppConfigManager();
            instance.context = c;

            String appName = c.getString(R.string.app_name);
            if (appName == null)
                appName = "HyFiApp";

            // The cipher is static and built only once, from two values returned by
            // FileUtils.randomString(16).
            if (tddpClient == null)
                tddpClient = new AesCipher(FileUtils.randomString(16), FileUtils.randomString(16));

            prefs = c.getSharedPreferences(appName, Context.MODE_PRIVATE);
            TddpManager.getInstance().init(c, "tpPLC");
        }

        return instance;
    }

    private boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, and its result tells the caller whether the write reached
        // storage.
        return editor.commit();
    }

    public boolean isDataEncrypted() {
        // While AppVersionManager.isUpgraded() is false the flag is not read, the result is true
        // and migrateLocalData skips the store migrations.
        return !AppVersionManager.isUpgraded() || prefs.getBoolean("data_encrypt", false);
    }

    public boolean setFirstLaunch(boolean firstLaunch) {
        return putBoolean("first_launch", firstLaunch);
    }

    public void migrateLocalData() {
        if (!isDataEncrypted()) {
            AccountStore.getInstance(context).reencryptAll();
            SettingsStore.getInstance(context).migrateAll();
            NetPasswordStore.getInstance(context).migratePasswords();
            SecurePrefs.getInstance().reencryptAll();

        }
        setDataEncrypted(true);
    }

    public void setDataEncrypted(boolean encrypted) {
        // apply writes asynchronously and reports no result, unlike putBoolean.
        prefs.edit().putBoolean("data_encrypt", encrypted).apply();
    }

    public AesCipher getTddpClient() {
        return tddpClient;
    }
}
