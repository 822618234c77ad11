/*
 * Keeps per-key settings, such as device names saved under a MAC, as encrypted values in the
 * "HyFiApp_db" preferences, with a static in-memory cache in front. putValue updates the cache and
 * storage together, while saveValue writes storage alone. A key already cached therefore keeps
 * returning its cached value after a direct saveValue.
 */
package com.jaltatia.tpplc.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;

public class SettingsStore {

    private static SettingsStore instance;

    private static SharedPreferences preferences;

    private static HashMap<String, String> cache = new HashMap<String, String>();

    private SettingsStore() {
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore();
            preferences = context.getSharedPreferences("HyFiApp_db", Context.MODE_PRIVATE);
        }
        return instance;
    }
    
    public String getValue(String key) {
        if(StringUtils.isEmpty(key)){
            return "";
        }
        // Keys are case-folded with '-' for ':', so "aa:bb" and "AA-BB" name the same entry.
        key = key.replace(':', '-').toUpperCase();
        // Cached values are plaintext and returned directly. Only a miss decrypts the stored
        // value, with a missing key read as "".
        if (cache.containsKey(key)) {
            return cache.get(key);
        } else {
            String value = preferences.getString(key, "");
            return com.jaltatia.tddp.CryptoUtil.getInstance().decrypt(value, "ENCRYPTION_KEY_PLACEHOLDER");
        }
    }

    public void migrateAll() {
        Collection<String> keys = preferences.getAll().keySet();
        // Each stored value is read as it is and saved again through saveValue, which encrypts it;
        // the cache is not touched.
        for (String key : keys) {
            String value = preferences.getString(key, "");
            Logger.verbose("HyFiApp_db", "FormerValue: " + value);
            saveValue(key, value);
        }
    }
    
    public boolean saveValue(String key, String value) {
        if (key == null) {
            return false;
        }
        key = key.replace(':', '-').toUpperCase();
        SharedPreferences.Editor editor = preferences.edit();
        // An empty or null value deletes the key rather than storing it.
        if (StringUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, com.jaltatia.tddp.CryptoUtil.getInstance().encrypt(value, "ENCRYPTION_KEY_PLACEHOLDER"));
        }
        return editor.commit();
    }

    public String getValueIgnoreCase(String key) {
        key = key.toUpperCase();
        return getValue(key);
    }

    public void putValue(String key, String value) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        key = key.replace(':', '-').toUpperCase();
        // Together these branches drop the cached entry for an empty value and cache any other
        // value. For example, putValue("aa:bb", "Kitchen") caches "AA-BB" as "Kitchen" before it
        // is written to storage.
        boolean inCacheFlag = false;
        if (cache.containsKey(key)) {
            inCacheFlag = true;
            if (StringUtils.isEmpty(value)) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }
        if (!inCacheFlag) {
            if (!StringUtils.isEmpty(value)) {
                cache.put(key, value);
            }
        }
        saveValue(key, value);    
    }

}
