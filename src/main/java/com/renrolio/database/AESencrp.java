package com.renrolio.database;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's own key for the bar codes and names of an exchanged catalogue. Text goes in
 * and Base64 text comes out, and back.
 */
public class AESencrp {

	private static final String ALGO = "AES";
	private static final byte[] keyValue = "RenrolioCartLite".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String data) throws Exception {
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.ENCRYPT_MODE, generateKey());
		byte[] encVal = c.doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encVal, Base64.NO_WRAP);
	}

	public static String decrypt(String encryptedData) throws Exception {
		Cipher c = Cipher.getInstance(ALGO);
		c.init(Cipher.DECRYPT_MODE, generateKey());
		byte[] decValue = c.doFinal(Base64.decode(encryptedData, Base64.NO_WRAP));
		return new String(decValue, StandardCharsets.UTF_8);
	}

	private static Key generateKey() {
		return new SecretKeySpec(keyValue, ALGO);
	}
}
