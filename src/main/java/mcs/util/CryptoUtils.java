/*
 * Encrypts and decrypts strings with DES under a fixed key, and converts between bytes and hex.
 * encrypt and decrypt get the key from getKey, which swaps adjacent pairs of the UTF-8 bytes of
 * keySource and rebuilds a string, then pass the data and that key to DesCipher. Both return ""
 * for empty input and also for any failure, logging only the failure, so a caller cannot tell the
 * two apart.
 */
package mcs.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public class CryptoUtils {
	public static final int keyLength = 16;
	public static final String keySource = "com.nearme.mcs";

	public static String decrypt(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				return DesCipher.decrypt(data, getKey());
			} catch (Exception ex) {
				Logger2.logError("desDecrypt-" + ex.getMessage());
			}
		}
		return "";
	}
	public static String encrypt(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				return DesCipher.encrypt(data, getKey());
			} catch (Exception e) {
				Logger2.logError("desEncrypt-" + e.getMessage());
			}
		}
		return "";
	}
	public static String getKey() {
		byte[] midBytes = swapBytePairs(toUtf8Bytes(keySource));
		if (midBytes != null) {
			return new String(midBytes, Charset.forName("UTF-8"));
		}
		return "";
	}

	public static byte[] toUtf8Bytes(String input) {
		if (input == null) {
			return new byte[0];
		}
		try {
			return input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return new byte[0];
		}
	}

	/**
	 * Each byte comes from two hex digits, the high digit times 16 plus the low one: "1A" gives
	 * 1*16+10 = 26. An odd trailing digit is dropped, an empty string yields null, and a non-hex
	 * digit throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String hexstr) {
		if (hexstr.length() <= 0)
			return null;
		byte bytes[] = new byte[hexstr.length() / 2];
		for (int i = 0; i < hexstr.length() / 2; i++) {
			int subInt = Integer.parseInt(hexstr.substring(i * 2, i * 2 + 1), 16)
					* 16 + Integer.parseInt(hexstr.substring(i * 2+1, i * 2 + 2), 16);
			bytes[i] = (byte) (subInt);
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff". A single
			// digit gets a leading zero, so 5 becomes "05" and every byte takes two characters.
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase(Locale.getDefault()));
		}
		return sb.toString();
	}

	// Swaps each pair of adjacent bytes in place; a trailing odd byte stays
	public static byte[] swapBytePairs(byte[] bytes) {
		// Stopping one short on odd lengths keeps bytes[i + 1] in range, so {1,2,3} becomes
		// {2,1,3}, and the caller's own array is changed.
		int length = bytes.length % 2 == 0 ? bytes.length : bytes.length - 1;

		for (int i = 0; i < length; i += 2) {
			byte temp = bytes[i];
			bytes[i] = bytes[i + 1];
			bytes[i + 1] = temp;
		}
		return bytes;
	}
}
