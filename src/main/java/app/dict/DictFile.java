package app.dict;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DictFile {
	// Looks up the word's data block and copies it into the buffer; returns its length.
	public final int decodeWord(final String path, final String word, final byte[] buffer, final int maxLength, final int depth) {
		RandomAccessFile randomAccessFile = null;
		try {
			final SearchCursor searchCursor = new SearchCursor(this, 0);
			if (word == null) {
				return 0;
			}
			if (!new File(path).exists()) {
				return 0;
			}
			randomAccessFile = new RandomAccessFile(path, "r");
			seekTo(randomAccessFile, 4);
			final int entryCount = readInt(randomAccessFile);
			final int indexOffset = this.searchIndex(randomAccessFile, word.toCharArray(), entryCount, depth, 0, searchCursor);
			final StringBuilder message = new StringBuilder().append("wordOffset:");
			final int wordOffset = indexOffset;
			message.append(wordOffset).toString();
			if (wordOffset < 0) {
				return 0;
			}
			seekTo(randomAccessFile, wordOffset);
			final SearchCursor wordCursor = new SearchCursor(this, 0);
			final int dataOffset = this.findWord(randomAccessFile, word, searchCursor.offset, wordCursor);
			final int dataLength = wordCursor.offset;
			if (dataLength <= 0) {
				return 0;
			}
			if (dataLength > 20000 || buffer == null || dataLength > maxLength || dataLength > buffer.length) {
				return DictFile.ERROR_IO;
			}
			seekTo(randomAccessFile, dataOffset);
			readBytes(randomAccessFile, buffer, dataLength);
			randomAccessFile.close();
			return dataLength;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static int readBytes(final RandomAccessFile randomAccessFile, final byte[] b, final int len) {
		try {
			return randomAccessFile.read(b, 0, len);
		} catch (IOException ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	private int findWord(final RandomAccessFile randomAccessFile, final String word, final int count, final SearchCursor searchCursor) {
		char readByte = '\u0000';
		try {
			for (int i = 0; i < count; ++i) {
				final StringBuffer sb = new StringBuffer();
				char last = 'a';
				// words are stored as zero-terminated 16-bit chars; only the low byte is kept
				while (last != '\0') {
					readByte = (char) randomAccessFile.readByte();
					randomAccessFile.readByte();
					if ((last = readByte) != '\0') {
						sb.append(readByte);
					}
				}
				final String entry = sb.toString();
				final int length = readInt(randomAccessFile);
				final int offset = readInt(randomAccessFile);
				if (word.equals(entry)) {
					searchCursor.offset = length;
					return offset;
				}
				if (entry.compareTo(word) > 0) {
					return DictFile.NOT_FOUND;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return DictFile.NOT_FOUND;
	}

	private int searchIndex(final RandomAccessFile randomAccessFile, final char[] chars, int count, int depth, final int position, final SearchCursor searchCursor) {
		if (count <= 0) {
			return DictFile.EMPTY;
		}
		// each index entry occupies three 4-byte integers
		if ((long) count * 12L > remainingBytes(randomAccessFile)) {
			return -1;
		}
		final IndexEntry[] entries = new IndexEntry[count];
		char c;
		if (chars.length > position) {
			c = chars[position];
		} else {
			c = '\0';
		}
		int i = 0;
		boolean found = false;
		while (i < count) {
			(entries[i] = new IndexEntry(this)).firstChar = readInt(randomAccessFile);
			entries[i].childIndex = readInt(randomAccessFile);
			entries[i].dataOffset = readInt(randomAccessFile);
			if (c > entries[i].firstChar) {
				++i;
			} else {
				if (depth == 1) {
					count = entries[i].dataOffset;
					searchCursor.offset = entries[i].childIndex;
					return count;
				}
				seekTo(randomAccessFile, entries[i].dataOffset);
				depth = this.searchIndex(randomAccessFile, chars, entries[i].childIndex, depth - 1, position + 1, searchCursor);
				found = true;
				break;
			}
		}
		if (found) {
			return depth;
		}
		return -1;
	}

	// Reads a 4-byte little-endian integer.
	public static int readInt(final RandomAccessFile randomAccessFile) {
		try {
			final int n = 4;
			final byte[] b = new byte[n];
			randomAccessFile.read(b);
			int value = 0;
			for (int i = 0; i < n; ++i) {
				value += (b[i] & 0xFF) << (i << 3);
			}
			return value;
		} catch (IOException ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	private static long remainingBytes(final RandomAccessFile randomAccessFile) {
		try {
			return randomAccessFile.length() - randomAccessFile.getFilePointer();
		} catch (IOException ex) {
			ex.printStackTrace();
			return 0L;
		}
	}

	public static long seekTo(final RandomAccessFile randomAccessFile, final int n) {
		try {
			randomAccessFile.seek(n);
			return 1L;
		} catch (IOException ex) {
			ex.printStackTrace();
			return 0L;
		}
	}

	public DictFileHelper helper;
	public static int MAX_PATH_LENGTH;
	public static int ERROR_UNKNOWN;
	public static int EMPTY;
	public static int ERROR_IO;
	public static int NOT_FOUND;

	static {
		DictFile.MAX_PATH_LENGTH = 260;
		DictFile.ERROR_UNKNOWN = -1;
		DictFile.EMPTY = -3;
		DictFile.ERROR_IO = -1;
		DictFile.NOT_FOUND = -2;
	}

	public DictFile() {
		this.helper = new DictFileHelper(this);
	}
}
