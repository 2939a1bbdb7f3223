package com.torbedor.iReader.JNI;

/**
 * Stands in for the Java face of the native core's data codec, which can't be had here: it turns
 * the bytes in place with the key, and DataDecode with the same key turns them back.
 */
public class Common {
    public static void DataEncode(byte[] data, int length, String key) {
        byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < length; i++) {
            data[i] ^= k[i % k.length] ^ (byte) (i * 31);
        }
    }

    public static void DataDecode(byte[] data, int length, String key) {
        DataEncode(data, length, key);
    }
}
