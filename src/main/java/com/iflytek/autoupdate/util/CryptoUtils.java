/*
 * Encrypts and decrypts update-check payloads with AES in ECB mode with PKCS5 padding, using a key
 * built from a fixed string constant. Both directions return the input unchanged when the cipher
 * fails, so only the error log tells a failure apart.
 */
package com.iflytek.autoupdate.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 检查更新请求和应答的加解密（AES，与更新服务器共用密钥）
 */
public class CryptoUtils {

	private static final byte[] KEY = "AutoUpdate_SDK16".getBytes();

	private static byte[] crypt(int mode, byte[] data) throws Exception {
		// A new Cipher is created on each call because Cipher instances are not thread-safe.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] data) {
		try {
			return crypt(Cipher.ENCRYPT_MODE, data);
		} catch (Exception e) {
			Logger.error("CryptoUtils", "encrypt | " + e);
			return data;
		}
	}

	/**
	 * 解密失败时返回原数据
	 */
	public static byte[] decrypt(byte[] data) {
		try {
			return crypt(Cipher.DECRYPT_MODE, data);
		} catch (Exception e) {
			Logger.error("CryptoUtils", "decrypt | " + e);
			return data;
		}
	}
}
