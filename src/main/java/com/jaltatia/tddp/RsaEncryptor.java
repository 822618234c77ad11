/*
 * Builds a fresh key and cipher on every call, so no state is kept between calls.
 */
package com.jaltatia.tddp;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) with the device's public key, whose exponent and modulus come from discovery
 * as hex strings. The result is base64 without line breaks.
 */
public class RsaEncryptor {

	public static String encrypt(String data, String e, String n) throws GeneralSecurityException {
		// RSAPublicKeySpec takes the modulus first. Both strings parse as hex, so an exponent of
		// "10001" is 65537.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(n, 16), new BigInteger(e, 16)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 v1.5 fits at most the modulus size minus 11 bytes, which is 117 for a 1024-bit
		// key. Longer data throws IllegalBlockSizeException.
		return Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.NO_WRAP);
	}
}
