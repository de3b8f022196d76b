package com.dh.bluelock.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts everything after a frame's 3-byte header with AES in counter mode, so a
 * frame keeps its length; the lock shares the key.
 */
public final class CryptoUtil
{
	private static final byte[] KEY = { 0x20, 0x69, 0x1A, 0x00, 0x3B, 0x5E, 0x64, 0x41,
			0x28, 0x14, 0x45, 0x05, 0x62, 0x3E, 0x47, 0x08 };

	/**
	 * CTR XORs a keystream onto the data, so this one method both encrypts and decrypts. The
	 * counter restarts from the same IV on every call, so equal input gives equal output.
	 */
	private static byte[] crypt(byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			// Surfaces as unchecked, so encrypt and decrypt declare no exceptions.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(String hex)
	{
		return crypt(FrameCodec.hexToBytes(hex));
	}

	public static String decrypt(String hex)
	{
		return FrameCodec.bytesToHex(crypt(FrameCodec.hexToBytes(hex)));
	}

	/** Decrypts the last length bytes of data. */
	public static String decryptBytes(byte[] data, int length)
	{
		// For example, with 20 bytes and length 17 it decrypts bytes 3 to 19, the body after a
		// header. A length of 0 gives ""; a length above data.length throws.
		return FrameCodec.bytesToHex(crypt(Arrays.copyOfRange(data, data.length - length, data.length)));
	}
}
