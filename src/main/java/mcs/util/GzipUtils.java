/*
 * Converts between strings and gzip-compressed byte arrays in memory, copying through a 1024-byte
 * buffer in both directions. Null or empty input gives an empty result rather than a gzip stream,
 * and decompress returns "" for that empty array.
 */
package mcs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

	public static final int bufferSize = 1024;

	public static byte[] compress(String str) {
		//判断字符串是否为空
		if (str == null || str.length() == 0) {
			return ("").getBytes();
		}
		//ByteArrayOutputStream 字节数组输出流（内存流），这个流不需要关闭的
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		//ByteArrayInputStream 字节数组输入流，不用关闭的。
		ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes());
		//压缩流，用于将压缩数据写入指定的底层输出流中
		GZIPOutputStream gout = null;
		try {
			//创建新的输出流（底层输出流out写入指定的输出流中）
			gout = new GZIPOutputStream(out);
			//gzip压缩，一块一块的压缩
			byte[] buffer = new byte[bufferSize];
			int ofs = 0;
			// read returns -1 at the end of the input, which ends the loop.
			while ((ofs = in.read(buffer)) > 0) {
				//写入数据，压缩
				gout.write(buffer, 0, ofs);
				//刷新此输出流并强制输出所有缓冲字节
				gout.flush();
			}
		} catch (IOException ex) {
			Logger2.printException(ex);
		} finally {
			// 释放资源，IO流资源在finally里关闭
			try {
				in.close();
				if (gout != null) {
					// Closing the gzip stream writes its trailer into out, so this has to happen
					// before toByteArray below. After an IOException, whatever was written so far
					// is still returned.
					gout.close();
				}
				//关闭输出流out
				out .close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out .toByteArray();
	}

	public static String decompress(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		GZIPInputStream gunzip = null;
		try {
			gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[bufferSize];
			int n;
			while ((n = gunzip.read(buffer)) > 0) {
				out .write(buffer, 0, n);
				out .flush();
			}
		} catch (IOException ex) {
			Logger2.printException(ex);
			// Input that is not gzip data, or is truncated, ends here, so a failure gives null,
			// unlike the "" returned for empty input.
			return null;
		} finally {
			try {
				if (gunzip != null) {
					gunzip.close();
				}
				in.close();
				out .close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out .toString();
	}
}
