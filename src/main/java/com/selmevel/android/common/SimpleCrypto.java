package com.selmevel.android.common;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from the seed only, so a text encrypted in one run decrypts in any later
 * one. The output is URL-safe Base64 without padding: it holds no '.' and no character that a
 * file name forbids, since VCache stores it in cache file names.
 */
public final class SimpleCrypto {
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = cipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8"));
		return Base64.encodeToString(result, FLAGS);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] result = cipher(seed, Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, FLAGS));
		return new String(result, "UTF-8");
	}

	private static Cipher cipher(String seed, int mode) throws Exception {
		byte[] key = new byte[16];
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 0, key, 0, key.length);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
