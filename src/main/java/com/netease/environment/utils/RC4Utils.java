/*
 * Encrypts and decrypts with the JCE RC4 stream cipher, using the UTF-8 bytes of a key string as
 * the key. The String overloads wrap the byte overloads: encryption goes from plaintext bytes to
 * cipher bytes to Base64 text, and decryption reverses this through Base64Utils.decode and UTF-8
 * decoding. Errors are logged and produce null, which then flows through the later steps, because
 * the byte overloads skip null input.
 */
package com.netease.environment.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RC4Utils {
	public static final String ALGORITHM = "RC4";
	private static final String TAG = "RC4Utils";

	public static String encryptData(String rawData, String key) {
		// Null cipher bytes become null text, since Base64Utils.encode returns null for null
		// input.
		return Base64Utils.encode(encryptData(rawData.getBytes(), key));
	}

	public static String decryptData(String encryptedData, String key) {
		byte[] raw = decryptData(Base64Utils.decode(encryptedData), key);
		try {
			// When decryption yields null, new String throws NullPointerException; it is caught
			// here, so null is returned.
			return new String(raw, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * RC4 is a stream cipher, so the output is as long as the input; for example, 5 bytes in give
	 * 5 bytes out, and their Base64 form is 8 characters.
	 */
	public static byte[] encryptData(byte[] data, String key) {
		byte[] result = null;
		// Null data skips the cipher and returns null.
		if (data != null) {
			try {
				// 生成密钥
				SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM);
				// Cipher 负责完成加密或解密工作, 基于RC4算法的Cipher
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				// 根据密钥，对Cipher进行初始化，ENCRYPT_MODE表示加密模式
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				// 加密
				result = cipher.doFinal(data);
			} catch (NoSuchAlgorithmException e) {
				LogUtils.error(TAG, e.toString());
			} catch (NoSuchPaddingException e) {
				LogUtils.error(TAG, e.toString());
			} catch (UnsupportedEncodingException e) {
				LogUtils.error(TAG, e.toString());
			} catch (InvalidKeyException e) {
				LogUtils.error(TAG, e.toString());
			} catch (IllegalBlockSizeException e) {
				LogUtils.error(TAG, e.toString());
			} catch (BadPaddingException e) {
				LogUtils.error(TAG, e.toString());
			}
		}
		return result;
	}

	/**
	 * RC4 with the same key produces the same keystream, so decryption applies the same XOR as
	 * encryption; a wrong key gives garbled bytes rather than an exception.
	 */
	public static byte[] decryptData(byte[] encryptedData, String key) {
		byte[] result = null;
		if (encryptedData != null) {
			try {
				// 生成密钥
				SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM);
				// Cipher 负责完成加密或解密工作, 基于RC4算法的Cipher
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				// 根据密钥，对Cipher进行初始化，DECRYPT_MODE表示解密模式
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				// 解密
				result = cipher.doFinal(encryptedData);
			} catch (NoSuchAlgorithmException e) {
				LogUtils.error(TAG, e.toString());
			} catch (NoSuchPaddingException e) {
				LogUtils.error(TAG, e.toString());
			} catch (UnsupportedEncodingException e) {
				LogUtils.error(TAG, e.toString());
			} catch (InvalidKeyException e) {
				LogUtils.error(TAG, e.toString());
			} catch (IllegalBlockSizeException e) {
				LogUtils.error(TAG, e.toString());
			} catch (BadPaddingException e) {
				LogUtils.error(TAG, e.toString());
			}
		}
		return result;
	}

}
