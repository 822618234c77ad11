/*
 * Keeps network passwords as one comma-joined encrypted string under "net_password" in the
 * "HyFiApp_net_password_db" preferences. loadPasswords fills the in-memory list from that string.
 * addPassword appends to the list and rewrites the string. The preferences are bound on the first
 * getInstance call, and later contexts are ignored.
 */
package com.jaltatia.tpplc.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NetPasswordStore {

    private static NetPasswordStore instance;
    private String defaultPassword = "HomePlugAV";
    private List<String> passwords;
    
    private static SharedPreferences preferences;

    public static NetPasswordStore getInstance(Context context) {
        if (instance == null) {
            instance = new NetPasswordStore();
            preferences = context.getSharedPreferences("HyFiApp_net_password_db", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public String getValue(String key) {
        String value = preferences.getString(key, "");
        return com.jaltatia.tddp.CryptoUtil.getInstance().decrypt(value, "ENCRYPTION_KEY_PLACEHOLDER");
    }

    /**
     * When nothing is stored, the default is saved and listed. A password
     * containing a comma comes back as two entries.
     */
    public void loadPasswords(){
        passwords = new ArrayList<String>();
        
        String storedString = getStoredPasswords();
        if(StringUtils.isEmpty(storedString)){
            // The default is written back so later loads find a stored list instead of seeding it
            // again.
            saveValue("net_password", defaultPassword);
            passwords.add(defaultPassword);
            return;
        }
        
        String [] pwdSplit = storedString.split(",");
        for(int i=0; i < pwdSplit.length; i++){
            passwords.add(pwdSplit[i]);
        }
    }

    public boolean saveValue(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (StringUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, com.jaltatia.tddp.CryptoUtil.getInstance().encrypt(value, "ENCRYPTION_KEY_PLACEHOLDER"));
        }
        return editor.commit();
    }
    
    public String getStoredPasswords(){
        return getValue("net_password");
    }
    
    public void addPassword(String password){
        // Loads on first use so that the duplicate check also sees the stored passwords.
        if(passwords == null){
            this.loadPasswords();
        }
        if(passwords.contains(password)){
            return;
        }
        passwords.add(password);
        
        // Join from the newest backwards, keeping only what fits in 244 characters
        String jointString = passwords.get(passwords.size()-1);
        for(int i = passwords.size()-2; i >= 0; i--){
            String candidate = passwords.get(i).concat("," + jointString);
            // Once adding an older entry would pass 244 characters, it and all older ones are left
            // out of storage but stay in the in-memory list. With a and b stored and c added, the
            // string grows "c", "b,c", "a,b,c". If a were 243 characters, "a,b,c" would be 247, so
            // "b,c" is saved.
            if(candidate.length() > 244){
                break;
            }
            jointString = candidate;
        }
        
        Logger.verbose("NetPasswordDao", "Net password list updated");
        saveValue("net_password", jointString);
    }

    public void migratePasswords() {
        Collection<String> keys = preferences.getAll().keySet();
        // Rewrites every value, as read, through saveValue, so each one is encrypted once more;
        // empty values are removed.
        for (String key : keys) {
            String value = preferences.getString(key, "");
            Logger.verbose("HyFiApp_net_password_db", "FormerValue");
            saveValue(key, value);
        }
    }
}
