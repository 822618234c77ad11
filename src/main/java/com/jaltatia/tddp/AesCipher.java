/*
 * Holds one AES key and IV as a pair of ciphers, one per direction, both built in the constructor.
 * encrypt and decrypt reuse these ciphers on every call. toHex turns any byte array into lowercase
 * hex. A key or IV whose length AES does not accept makes the constructor throw
 * IllegalStateException.
 */
package com.jaltatia.tddp;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with PKCS#5 padding; the key and the IV are the ASCII bytes of two 16-character
 * strings.
 */
public class AesCipher {
	private final String key;
	private final String iv;
	private final Cipher encryptor;
	private final Cipher decryptor;

	public AesCipher(String key, String iv) {
		this.key = key;
		this.iv = iv;
		// Both ciphers are built eagerly. A key that is not 16, 24 or 32 bytes, or an IV that is
		// not 16 bytes, fails here rather than at the first call.
		encryptor = newCipher(Cipher.ENCRYPT_MODE);
		decryptor = newCipher(Cipher.DECRYPT_MODE);
	}

	private Cipher newCipher(int mode) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public Cipher getEncryptor() {
		return encryptor;
	}

	public Cipher getDecryptor() {
		return decryptor;
	}

	public String getKeyBytes() {
		return key;
	}

	public String getIv() {
		return iv;
	}

	/**
	 * Encrypts len bytes of in into out; returns the number of bytes written.
	 */
	public synchronized int encrypt(byte[] in, byte[] out, int len) throws GeneralSecurityException {
		// out must hold len rounded up to the next multiple of 16, with a whole extra block when
		// len is already a multiple: 20 bytes need 32, and 16 bytes also need 32. doFinal leaves
		// the cipher ready for the next call, and synchronized keeps two threads from interleaving
		// on the shared instance.
		return encryptor.doFinal(in, 0, len, out, 0);
	}

	public synchronized int decrypt(byte[] in, byte[] out, int len) throws GeneralSecurityException {
		// Returns the plaintext length after the padding is stripped, so it is less than len. A
		// wrong key or damaged input usually fails with BadPaddingException.
		return decryptor.doFinal(in, 0, len, out, 0);
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// b & 0xff makes the byte unsigned, so -1 prints "ff" and not a sign-extended value;
			// {0x0a, -1} gives "0aff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
