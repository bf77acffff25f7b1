/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding. The key comes from the
 * key string, and the IV array is rebuilt the same way in each call, so both directions use the
 * same IV. Failures are printed and the method returns null.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom") public class AEScbc {

	/**
	 * Returns one random byte: nextInt(256) gives 0..255, and the cast maps 128..255 to -128..-1.
	 */
	public byte generateRandomKey() {
		SecureRandom random = new SecureRandom();
		return (byte) (random.nextInt(256) & 0xff);
	}

	private String key = "YOUR_AES_KEY_16B";
	private byte[] iv = null;

	@SuppressLint("TrulyRandom") public byte[] encrypt(byte[] content) {
		byte[] encryptrd = null;
		SecretKey secKey = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");//使用CBC模式加密
			int blockSize = cipher.getBlockSize();//块大小
			iv = new byte[blockSize];

			int plaintextLength = content.length;

			// zero-pad up to a whole number of blocks
			if (plaintextLength % blockSize != 0) {
				// For 20 bytes and a block size of 16: 20 + (16 - 4) = 32.
				plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
			}

			byte[] plaintext = new byte[plaintextLength];
			System.arraycopy(content, 0, plaintext, 0, content.length);

			secKey = new SecretKeySpec(key.getBytes(), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(iv));

			encryptrd = cipher.doFinal(plaintext);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return encryptrd;
	}

	public byte[] decrypt(byte[] content) {
		byte[] decryptrd = null;
		SecretKey secKey = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();//块大小
			iv = new byte[blockSize];

			secKey = new SecretKeySpec(key.getBytes(), "AES");
			cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(iv));

			// NoPadding keeps encrypt's zero fill in the output, so the padded length comes back.
			// The input must be a whole number of blocks, or doFinal throws and null is returned.
			decryptrd = cipher.doFinal(content);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return decryptrd;
	}
}
