package com.jaltatia.tpplc.core2;

/**
 * Told a download's progress in percent and, at its end, its result: 1 for success, 0 for failure.
 */
public interface PageChangeListener {

    public void onFinished(int result);

    public void onProgress(int percent);

}
