package com.jaltatia.tpplc.core2;

/**
 * Connection entry. port, maxValue and currentValue stay -1 and name stays "" until set.
 */
public class ConnectionInfo {

    private String name = "";
    private int status;
    private int port = -1;
    private int maxValue = -1;
    private int currentValue = -1;

    public String getName() {
        return name;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
}
