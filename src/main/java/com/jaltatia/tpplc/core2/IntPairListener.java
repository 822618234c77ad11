/*
 * Callback receiving an int value's old and new state together.
 */
package com.jaltatia.tpplc.core2;

/**
 * 类描述: Int型值修改监听器<br/>
 */
public interface IntPairListener {

	public void onIntPair(int oldValue, int newValue);

}
