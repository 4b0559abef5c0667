/*
 * Encrypts written bytes and decrypts read bytes with DES in CBC mode with PKCS5 padding, under
 * one key and initial vector kept for the object's life. The constructor builds and discards an
 * encrypting cipher, so a bad key or vector fails there rather than at first use. Each call to
 * encipher or decipher sets up a fresh Cipher, so streams share no cipher state.
 */
package com.mirivia.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (CBC, PKCS5 padding) with the key and initial vector given, over streams.
 */
public class CipherProvider {
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public CipherProvider(byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// Only the first 8 bytes of key are used; a shorter array makes SecretKeySpec throw
		// IllegalArgumentException.
		this.key = new SecretKeySpec(key, 0, 8, "DES");
		this.iv = new IvParameterSpec(iv);
		cipher(Cipher.ENCRYPT_MODE);
	}

	/**
	 * A cipher of its own for each stream.
	 */
	private Cipher cipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher;
	}

	public final OutputStream encipher(OutputStream stream) throws IOException {
		try {
			return new CipherOutputStream(stream, cipher(Cipher.ENCRYPT_MODE));
		} catch (GeneralSecurityException e) {
			// Setup failures are wrapped so callers handle a single stream exception type.
			throw new IOException(e);
		}
	}

	public final InputStream decipher(InputStream stream) throws IOException {
		try {
			return new CipherInputStream(stream, cipher(Cipher.DECRYPT_MODE));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
