/*
 * Stores each cached response as one file whose path is the key: an optional header block (magic
 * number, entry key, three timestamps, response headers) followed by the raw body bytes. put
 * writes the whole file, and get parses the header and reads the remaining bytes as the body, or
 * treats the whole file as body when the magic number is missing. A running size total, adjusted
 * by put and remove, limits how much put will write; it counts only changes made through this
 * instance.
 */
package http.diskcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class DiskCache 
{
	// 默认 缓存文件最大大小 5M
	public static final int DEFAULT_MAX_SIZE = 5 * 1024 * 1024;
	/**
	 * Marks a file that begins with a header block; files written without headers lack it.
	 */
	public static final int MAGIC_NUMBER = 538247457;

	/**
	 * Starts at zero and is never filled from files already on disk.
	 */
	public long size = 0;
	public final int maxSize;

	public DiskCache() 
	{
		this.maxSize = DEFAULT_MAX_SIZE;
	}

	public void initialize() 
	{

	}

	public void close() 
	{
	}

	public synchronized void put(final String key, final CachedResponse response) 
	{
		if (CacheUtils.isBlank(key) || response == null || response.data == null)
		{
			return;
		}

		// With the 5 MiB default of 5,242,880 bytes, a 300,000-byte body when size is 5,000,000
		// gives 5,300,000, which is not below the limit, so nothing is written.
		if (!this.hasRoom(response.data.length))
		{
			return;
		}

		final File file = new File(key);
		final long oldLength = file.length();
		OutputStream output = null;
		try 
		{
			output = new FileOutputStream(file);
			EntryHeader entry = new EntryHeader(key, response);
			if (!entry.writeTo(output))
			{
				output.close();
				throw new IOException();
			}
			output.write(response.data);
			// Adds only the growth over the file that was overwritten, clamped so the total never
			// goes below zero.
			this.size = Math.max(0, this.size + file.length() - oldLength);
		} 
		catch (final IOException e) 
		{
			// The file, old contents included, is deleted, and its old length is taken off the
			// total.
			if (file.exists() && file.delete())
				this.size = Math.max(0, this.size - oldLength);
			return;
		} 
		finally 
		{
			CacheUtils.closeQuietly(output);
		}
	}

	public static EntryHeader readHeader(InputStream input) throws IOException 
	{
		EntryHeader entry = new EntryHeader();
		if (CacheUtils.readInt(input) != MAGIC_NUMBER)
		{
			return null;
		}
		entry.key = CacheUtils.readUtf(input);
		if (entry.key.equals(""))
			entry.key = null;
		entry.lastModified = CacheUtils.readLong(input);
		entry.expires = CacheUtils.readLong(input);
		entry.serverDate = CacheUtils.readLong(input);
		entry.headers = CacheUtils.readHeaders(input);
		return entry;
	}

	public static final class EntryHeader 
	{

		/** The last modified date of the response. */
		public long lastModified;

		/** TTL for this record. */
		public long expires;

		/** Date of this response as reported by the server. */
		public long serverDate;
		/** The key that identifies the cache entry. */
		public String key;
		/** Response headers. */
		public Map<String, String> headers;

		public EntryHeader() 
		{
		}

		/**
		 * Instantiates a new EntryHeader object
		 * @param tmpKey Not used
		 * @param entry The cache entry.
		 */
		public EntryHeader(String tmpKey, CachedResponse entry) 
		{
			this.key = entry.key;
			this.lastModified = entry.lastModified;
			this.expires = entry.expires;
			this.serverDate = entry.serverDate;
			this.headers = entry.headers;
		}
		
		public boolean writeTo(OutputStream os) 
		{
			// With no headers nothing is written and true is returned, so the file holds only the
			// body and get falls back to reading it whole.
			if (headers != null && false == headers.isEmpty()) 
			{
				try 
				{
					CacheUtils.writeInt(os, MAGIC_NUMBER);
					// A null key is stored as an empty string, which the readers turn back into
					// null.
					CacheUtils.writeString(os, key == null ? "" : key);
					CacheUtils.writeLong(os, lastModified);
					CacheUtils.writeLong(os, expires);
					CacheUtils.writeLong(os, serverDate);
					CacheUtils.writeHeaders(headers, os);
					os.flush();
					return true;
				} 
				catch (IOException e) 
				{
					return false;
				}
			}
			return true;
		}

		public static EntryHeader read2(InputStream is) throws IOException 
		{
			EntryHeader entry = new EntryHeader();

			// Returning null here tells get to reread the file from the start as a headerless
			// body.
			if (CacheUtils.readInt(is) != MAGIC_NUMBER)
			{
				return null;
			}
			entry.key = CacheUtils.readUtf(is);
			if (entry.key.equals(""))
				entry.key = null;
			entry.lastModified = CacheUtils.readLong(is);
			entry.expires = CacheUtils.readLong(is);
			entry.serverDate = CacheUtils.readLong(is);
			entry.headers = CacheUtils.readHeaders(is);

			return entry;
		}

		public CachedResponse toResponse(byte[] data) 
		{
			CachedResponse response = new CachedResponse();
			response.data = data;
			response.key = key;
			response.lastModified = lastModified;
			response.expires = expires;
			response.serverDate = serverDate;
			response.headers = headers;

			return response;
		}
	}

	public CachedResponse get(final String key) 
	{
		if (CacheUtils.isBlank(key)) return null;

		InputStream input = null;
		try 
		{
			File file = new File(key);
			FileInputStream inputStream = new FileInputStream(file);
			input = new CountingInputStream(inputStream);

			final EntryHeader entry = EntryHeader.read2(input);

			// Reopening resets the count to zero, so the whole file length is read as data.
			if (entry == null) 
			{
				input.close();
				inputStream = new FileInputStream(file);
				input = new CountingInputStream(inputStream);
				final EntryHeader entry1 = new EntryHeader();

				final byte[] data = CacheUtils.readBytes(input,
						(int) (file.length() - CountingInputStream
								.getCount((CountingInputStream) input)));
				return entry1.toResponse(data);
			}

			// Example: a 1,000-byte file whose header took 120 bytes leaves 880 body bytes, read
			// from where the header ended.
			final byte[] data = CacheUtils.readBytes(input,
					(int) (file.length() - CountingInputStream
							.getCount((CountingInputStream) input)));
			final CachedResponse response = entry.toResponse(data);
			return response;
		} 
		catch (final IOException e) 
		{
			// Any read failure, a missing file included, removes the file and reports a miss.
			remove(key);
			return null;
		} 
		finally 
		{
			CacheUtils.closeQuietly(input);
		}
	}

	private boolean hasRoom(final int length) 
	{
		if (this.size + length < this.maxSize)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized void remove(final String key) 
	{
		if (CacheUtils.isBlank(key))
		{
			return;
		}

		final File file = new File(key);
		final long length = file.length();
		if (file.delete())
			this.size = Math.max(0, this.size - length);
	}

	/**
	 * Counts bytes actually read so get can tell where the header ends; end-of-stream results add
	 * nothing.
	 */
	public static class CountingInputStream extends FilterInputStream
	{
		public int count = 0;
		public int markCount = 0;

		/**
		 * Instantiates a new CountingInputStream object
		 * @param in
		 */
		public CountingInputStream(InputStream in) 
		{
			super(in);
		}

		/**
		 * Gets the count of bytes read from the input stream.
		 * @param is
		 * @return
		 */
		public static int getCount(CountingInputStream is) 
		{
			return is.count;
		}

		@Override
		public int read(final byte[] buffer, final int offset, final int count)
				throws IOException 
		{
			final int b = super.read(buffer, offset, count);
			if (b != -1)
				this.count += b;
			return b;
		}

		@Override
		public int read() throws IOException 
		{
			final int b = super.read();
			if (b != -1)
				this.count++;
			return b;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.FilterInputStream#mark(int)
		 */
		@Override
		public synchronized void mark(int readlimit) 
		{
			this.markCount = this.count;
			super.mark(readlimit);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.FilterInputStream#reset()
		 */
		@Override
		public synchronized void reset() throws IOException 
		{
			// Reset rewinds the count together with the stream so it keeps matching the read
			// position.
			this.count = this.markCount;
			super.reset();
		}
		
	}
}
