package com.jaltatia.tpplc.core2;

import com.jaltatia.tpplc.net.PlcDataCenter;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    
    /**
     * volatile makes the double-checked lock below publish the instance only once fully built.
     */
    private static volatile ListenerRegistry instance;

    public static ListenerRegistry getInstance(){
        if(instance == null) {
            // The lock is on PlcDataCenter.class, so this contends with any code locking that
            // class.
            synchronized(PlcDataCenter.class){
                if(instance == null){
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }

    private List<FirmwareInfo> listeners = new ArrayList<FirmwareInfo>();
    
    /**
     * Returns the live list, not a copy. ArrayList is not synchronized.
     */
    public List<FirmwareInfo> getListeners(){
        return listeners;
    }
}
