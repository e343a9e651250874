package com.ixnoria.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with a key derived from a seed (the first 16 bytes of its SHA-256). The random IV
 * leads the Base64 text that encrypt gives.
 */
public final class AesEncrypter {
	private static AesEncrypter instance = null;
	private static String lastSeed = null;

	private SecretKeySpec key;

	public AesEncrypter(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		byte[] keyBytes = new byte[16];
		System.arraycopy(hash, 0, keyBytes, 0, 16);
		key = new SecretKeySpec(keyBytes, "AES");
		lastSeed = seed;
	}

	/**
	 * The process-wide instance, made anew from the last seed given when renew is true.
	 */
	public static synchronized AesEncrypter getInstance(boolean renew) throws Exception {
		if (instance == null || renew) {
			instance = new AesEncrypter(lastSeed);
		}
		return instance;
	}

	public final String encrypt(String plain) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public final String decrypt(String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}
}
