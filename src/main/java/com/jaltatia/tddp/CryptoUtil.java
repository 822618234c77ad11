/*
 * One shared instance holds the SecureRandom that draws a fresh IV for each call, so the same
 * value encrypted twice gives two different strings. encrypt and decrypt must get the same key
 * string, which cipher hashes on every call into the AES key.
 */
package com.jaltatia.tddp;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored strings: AES-CBC under the first 16 bytes of SHA-256 of the caller's key, a
 * random IV in front of the ciphertext, all in base64. "" stays "", and a value that does not
 * decrypt (one stored before encryption) is returned as it is.
 */
public class CryptoUtil {
	private static final CryptoUtil instance = new CryptoUtil();
	private final SecureRandom random = new SecureRandom();

	public static CryptoUtil getInstance() {
		return instance;
	}

	public String encrypt(String value, String key) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			// A 5-byte UTF-8 value pads to one 16-byte block, so out is 32 bytes and the base64
			// string is 44 characters.
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[16 + enc.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// A failure here is thrown, while decrypt hides its failures.
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String value, String key) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		try {
			byte[] in = Base64.decode(value, Base64.NO_WRAP);
			byte[] iv = new byte[16];
			// Input that decodes to fewer than 16 bytes throws here. Like a wrong key or bad
			// padding, it ends in the catch, which returns value unchanged.
			System.arraycopy(in, 0, iv, 0, 16);
			return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 of the 32 digest bytes are used, so the cipher is always AES-128
		// whatever the length of key.
		cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
