package com.jaltatia.tpplc.core2;

/**
 * Both callbacks receive the position of the page concerned.
 */
public interface PageChangeListener {

    public void onPageSelected(int position);

    public void onPageChanged(int position);

}
