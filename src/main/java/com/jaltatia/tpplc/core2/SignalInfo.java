package com.jaltatia.tpplc.core2;

/**
 * level is 0 and label is null until set.
 */
public class SignalInfo {

    private int level;
    private String label;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
