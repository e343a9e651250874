package com.ixnoria.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SystemUtil {

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes of the parts joined without a separator.
	 */
	public static String sha1Concat(String... parts) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			joined.append(parts[i]);
		}
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(joined.toString().getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			hex.append(String.format("%02x", digest[i] & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Local date and time, for example 2026-12-16 08:30:00.
	 */
	public static String formatDateTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
