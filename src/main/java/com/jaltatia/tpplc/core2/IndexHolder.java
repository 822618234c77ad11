/*
 * Carries one int index through a Serializable, with -1 until setIndex is called.
 */
package com.jaltatia.tpplc.core2;

import java.io.Serializable;

public class IndexHolder implements Serializable {

    int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
