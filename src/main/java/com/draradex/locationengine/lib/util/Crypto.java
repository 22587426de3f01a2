/*
 * Decrypts base-64 text with AES in CBC mode with PKCS5 padding, and derives the key string from a
 * seed with MD5. The first cipher block of the decoded bytes is the IV and the remaining bytes are
 * the ciphertext. ResourceManager feeds the output of computeKey straight into decrypt as the key.
 */
package com.draradex.locationengine.lib.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
	/**
	 * Appends a fixed suffix to the seed, hashes it with MD5 and keeps the first 16 hex
	 * characters. decrypt turns those characters into 16 UTF-8 bytes, which is an AES-128 key.
	 */
	public static String computeKey(String seed) throws NoSuchAlgorithmException {
		String rspn;
		String data = seed + "073003";

		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data.getBytes(), 0, data.length());
		// The signum of 1 makes the digest a positive number, and toString(16) drops leading zero
		// digits, so the hex string can be shorter than 32 characters.
		rspn = new BigInteger(1, md.digest()).toString(16);

		return rspn.substring(0, 16);
	}


	/**
	 * Returns null when the padding check fails. Input that is not valid base-64 throws
	 * IllegalArgumentException from the decoder.
	 */
	public static String decrypt(String input, String key) throws UnsupportedEncodingException
	{
		String rspn = null;

		byte[] ky = key.getBytes("UTF-8");
		byte[] dt = Base64Decoder.decode(input);

		try
		{
			Cipher cpr = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int blocklen = cpr.getBlockSize();
			SecretKeySpec specs = new SecretKeySpec(ky, "AES");
			byte[] tmp = new byte[blocklen];
			// For AES the block size is 16, so 48 decoded bytes give a 16-byte IV and 32 bytes of
			// ciphertext.
			System.arraycopy(dt, 0, tmp, 0, tmp.length);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(tmp);
			// ky is reused here to hold the ciphertext, after the key spec has already been built
			// from it.
			ky = new byte[dt.length - blocklen];
			System.arraycopy(dt, blocklen, ky, 0, ky.length);
			cpr.init(Cipher.DECRYPT_MODE, specs, ivParameterSpec);
			tmp = cpr.doFinal(ky);
			rspn = new String(tmp, Charset.forName("UTF-8"));
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		}
		catch (BadPaddingException e)
		{
			// bad padding leaves the result null
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Unexpected exception during decryption",e);
		}

		return rspn;
	}
}
