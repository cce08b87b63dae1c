package com.lanveria.entity.encry;

import java.security.MessageDigest;

public class Md5 {

	/**
	 * The MD5 of the string's UTF-8 bytes as 32 lowercase hex digits; a null string hashes as
	 * "null".
	 */
	public static String hash(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
