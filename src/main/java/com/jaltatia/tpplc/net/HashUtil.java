/*
 * Returns an upper-case hex string built from the hash that a native library computes, keeping at
 * most the first 16 bytes of that hash, so the result has at most 32 hex digits. The static block
 * loads the library once, when the class is first used and before the native method can run.
 */
package com.jaltatia.tpplc.net;

import android.annotation.SuppressLint;

import com.jaltatia.tpplc.util.Logger;

public class HashUtil {
	public static native byte[] hp_nmkGenericSHA256(String inputStr);
	static {        
	    System.loadLibrary( "HashEncode" );     
	}

	/**
	 * Upper-case hex of at most the first 16 bytes of the native SHA-256 hash.
	 * @param str: string to be hashed
	 */
	@SuppressLint("DefaultLocale")
	public static String sha256Hex(String str){
		Logger.verbose("HashEncode", "before Encode, len = " + str.length() + ", Encode str : " + str.toUpperCase());
		StringBuffer buf = new StringBuffer("");
		byte[] hash = hp_nmkGenericSHA256(str);
		int len = hash.length > 16 ? 16 : hash.length;
		for(int i=0 ; i<len ; i++) {
			// Masking with 0xff maps a negative byte into 0..255, so -1 becomes 255 and gives
			// "ff". The zero padding below keeps every byte at two digits, so 0x0A becomes "0a"
			// rather than "a".
			int j = ((int)hash[i]) & 0xff;
			String hex = Integer.toHexString(j);
			if(hex.length() == 1) {
				hex = "0" + hex;
			}
			buf.append(hex);
		}
		Logger.verbose("HashEncode", "after Encode, len = " + buf.toString().length() + ", Encode str : " + buf.toString().toUpperCase());
		return buf.toString().toUpperCase();
	}
}
