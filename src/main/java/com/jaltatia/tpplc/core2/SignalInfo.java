package com.jaltatia.tpplc.core2;

/**
 * The result of a firmware upgrade request. errorCode is 0 and errorMessage is null until set.
 */
public class SignalInfo {

    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
