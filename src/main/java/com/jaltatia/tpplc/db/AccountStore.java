/*
 * Stores credentials in the "HyFiApp_account_db" preferences under the MAC plus "_username" or
 * "_password". CryptoUtil encrypts each value on save and decrypts it on read. Saving an empty
 * value removes its key instead. getCredentials treats a missing password as no account.
 */
package com.jaltatia.tpplc.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.util.Collection;

/**
 * Singleton store of per-mac credentials. The username and the password are each encrypted and
 * kept under their own preference key.
 */
public class AccountStore {

    private static AccountStore instance;

    private static SharedPreferences preferences;

    public static AccountStore getInstance(Context context) {
        // The preferences are bound on the first getInstance call; contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new AccountStore();
            preferences = context.getSharedPreferences("HyFiApp_account_db", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * An empty MAC gives the key "" rather than "_username". saveCredentials, removeCredentials
     * and getCredentials all check the MAC first, so they never reach that case.
     */
    private String usernameKey(String mac){
        String prefix = "";
        if(!StringUtils.isEmpty(mac)){
            prefix = mac + "_username";
        }
        return prefix;
    }

    private String passwordKey(String mac){
        String prefix = "";
        if(!StringUtils.isEmpty(mac)){
            prefix = mac + "_password";
        }
        return prefix;
    }
    
    public String getDecryptedValue(String key) {
        // A missing key is read as "" before decryption.
        String value = preferences.getString(key, "");
        Logger.verbose("HyFiApp_account_db", "Get encrypted value");
        return com.jaltatia.tddp.CryptoUtil.getInstance().decrypt(value, "ENCRYPTION_KEY_PLACEHOLDER");
    }

    public void reencryptAll() {
        Collection<String> keys = preferences.getAll().keySet();
        // Each value is read exactly as stored and written back through saveValue, which encrypts
        // it. A value that was already encrypted is encrypted again, and an empty one is removed.
        for (String key : keys) {
            String value = preferences.getString(key, "");
            Logger.verbose("HyFiApp_account_db", "FormerValue");
            saveValue(key, value);
        }
    }

    public void saveCredentials(String mac, Credentials credentials){
        if(!StringUtils.isEmpty(mac) && credentials != null){
            saveValue(usernameKey(mac), credentials.username);
            saveValue(passwordKey(mac), credentials.password);
        }
    }
    
    public boolean saveValue(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing a field removes its key instead of storing an encrypted empty string.
        if (StringUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            String encryptedValue = com.jaltatia.tddp.CryptoUtil.getInstance().encrypt(value, "ENCRYPTION_KEY_PLACEHOLDER");
            Logger.verbose("HyFiApp_account_db", "Set encrypted value");
            editor.putString(key, encryptedValue);
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
    
    public synchronized void removeValue(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        preferences.edit().remove(key).commit();
    }
    
    public void removeCredentials(String mac){
        if(StringUtils.isEmpty(mac)){
            return;
        }
        removeValue(usernameKey(mac));
        removeValue(passwordKey(mac));
    }
    
    /**
     * Returns null for an empty MAC or when no password is stored.
     */
    public Credentials getCredentials(String mac){
        Credentials credentials = null;
        if(!StringUtils.isEmpty(mac)){
            credentials = new Credentials();
            credentials.username = getDecryptedValue(usernameKey(mac));
            credentials.password = getDecryptedValue(passwordKey(mac));
            // Without a password the account counts as absent: any leftover username is deleted
            // and null is returned, e.g. after only the password key was removed.
            if(StringUtils.isEmpty(credentials.password)){
                if(!StringUtils.isEmpty(credentials.username)){
                    removeValue(usernameKey(mac));
                }
                credentials = null;
            }
            
        }
        return credentials;
    }
    
    public static class Credentials{
        public String username;
        public String password;
    }

}
