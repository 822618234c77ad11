/*
 * Keeps the firmware list fetched by load, and getFirmwareList hands out that same list object, so
 * holders of it see each successful reload. The single instance is made lazily, with
 * double-checked locking on the volatile field.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;

import com.jaltatia.tpplc.net.HttpHelper;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    
    private static volatile ListenerRegistry instance;

    public static ListenerRegistry getInstance(){
        if(instance == null) {
            synchronized(PlcDataCenter.class){
                if(instance == null){
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }

    private List<FirmwareInfo> firmwareList = new ArrayList<FirmwareInfo>();
    
    public List<FirmwareInfo> getFirmwareList(){
        return firmwareList;
    }

    /**
     * Replaces the list with the firmware server's list, a JSON array of FirmwareInfo entries at
     * the setting "firmware_list_url"; on failure the list is left as it was.
     */
    public void load(Context context) {
        // The URL comes from the "tpPLC" preferences and falls back to a built-in default when the
        // key is unset.
        String url = context.getSharedPreferences("tpPLC", Context.MODE_PRIVATE)
                .getString("firmware_list_url", "https://www.vendor.example/firmware/list.json");
        try {
            HttpResponse response = HttpHelper.createHttpClient(5000, 15000).execute(new HttpGet(url));
            // A non-200 answer returns early, without logging and without touching the list.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                return;
            }
            // The body is read as UTF-8 and must be a JSON array; each element becomes one
            // FirmwareInfo.
            JSONArray entries = new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
            List<FirmwareInfo> list = new ArrayList<FirmwareInfo>();
            for (int i = 0; i < entries.length(); i++) {
                list.add(new FirmwareInfo(entries.getJSONObject(i)));
            }
            // Entries go into a separate list first, and the shared list is swapped only after all
            // of them parse, so a failure midway leaves the old list whole.
            firmwareList.clear();
            firmwareList.addAll(list);
        } catch (IOException | JSONException | RuntimeException e) {
            // Network, parse and runtime failures are only logged; load does not pass them on to
            // the caller.
            Logger.error("ListenerRegistry", "firmware list: " + e);
        }
    }
}
