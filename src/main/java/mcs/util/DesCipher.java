/*
 * Encrypts and decrypts strings with DES, using Base64 as the text form of both the key and the
 * ciphertext. createDesKey serves both directions, so decrypt must be given the same key string
 * that encrypt used.
 */
package mcs.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public abstract class DesCipher {

	public static String decrypt(String data, String desKey)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// No mode or padding is named, so the provider's DES defaults apply; encrypt names the
		// same transformation, which keeps the two directions compatible.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, createDesKey(desKey));   // 解密
		byte[] decode = Base64.decode(data, Base64.DEFAULT);
		byte[] clearText = cipher.doFinal(decode);
		return new String(clearText, Charset.defaultCharset());
	}

	public static String encrypt(String data, String desKey)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecureRandom random = new SecureRandom();
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, createDesKey(desKey), random);   // 加密
		byte[] encryptText = cipher.doFinal(data.getBytes("UTF-8"));
		// Base64.DEFAULT inserts line breaks and ends with a newline. trim removes only the
		// trailing whitespace, and Base64.decode in decrypt skips the interior breaks.
		return new String(Base64.encode(encryptText, Base64.DEFAULT), Charset.defaultCharset()).trim();
	}

	public static Key createDesKey(String desKeySource)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		// DESKeySpec takes the first 8 decoded bytes and throws InvalidKeyException if fewer are
		// present.
		byte[] desKeyBytes = Base64.decode(desKeySource, Base64.DEFAULT);
		DESKeySpec desKeySpec = new DESKeySpec(desKeyBytes);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);
		return key;
	}
}
