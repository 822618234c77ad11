/*
 * Returns the 16-byte MD5 digest of a byte array and turns the checked missing-algorithm exception
 * into IllegalStateException.
 */
package com.jaltatia.tddp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
