/*
 * AES in CBC mode with PKCS#5 padding: one key and IV, fixed at construction, serve both encrypt
 * and decrypt.
 */
package com.tallelix.blaumount.comms;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS#5 padding, under one key and IV: the gateway's encryption.
 */
public class AES256Cipher {

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	/**
	 * The IV comes first; it must be 16 bytes, and Cipher.init rejects a key that is not a valid
	 * AES length.
	 */
	public AES256Cipher(byte[] iv, byte[] key) {
		this.iv = new IvParameterSpec(iv);
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		// A new Cipher is made on each call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		// Encrypting pads to a multiple of 16 bytes, e.g. 20 bytes become 32.
		return cipher.doFinal(data);
	}
}
