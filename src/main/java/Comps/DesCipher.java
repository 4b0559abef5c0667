/*
 * Cipher wrapper that hands the parent provider either the supplied key or, when it is null, a
 * fixed default key, always with the same fixed eight-byte IV.
 */
package Comps;

import com.mirivia.crypto.CipherProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class DesCipher extends com.mirivia.crypto.CipherProvider
{
	private static final byte iv[] = {0,0,0,0,0,0,0,0};
	private static byte defKey[] = {0,0,0,0,0,0,0,0};

	/**
	 * Package-private, so only code in this package builds these; failures from the parent
	 * constructor propagate unchanged.
	 */
	DesCipher(byte[] key) throws NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException,InvalidAlgorithmParameterException
	{
		super(key == null ? defKey : key,iv);
	}
}
