/*
 * Computes a file's MD5 digest as a 32-character lower-case hex string, or returns null when the
 * path is not a regular file or when opening or reading it throws.
 */
package com.jaltatia.tpplc.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileMd5 {

	static public String getFileMd5(File file) {

		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		byte buffer[] = new byte[1024];
		int len;
		try (FileInputStream in = new FileInputStream(file)) {
			digest = MessageDigest.getInstance("MD5");
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Signum 1 makes the digest read as a positive number; toString drops leading zeros, so
		// the loop pads the result back to 32 digits.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		String str = bigInt.toString(16);
		while(str.length() < 32) {
			str = "0" + str;
		}
		return str;
	}
}
