/*
 * Maps numeric ids to dictionary file paths and looks words up in the registered file. Every
 * lookup overwrites one shared buffer and result, so a returned result holds only until the next
 * lookup.
 */
package app.dict;

import java.util.Hashtable;
import java.util.Map;

public final class DictLookup {
	public Map cache;
	public int version;
	public byte[] buffer;
	public DictResult result;
	public DictFile file;

	public DictLookup() {
		version = 3;
		buffer = new byte[20000];
		cache = new Hashtable();
		result = new DictResult();
		file = new DictFile();
		result.data = buffer;
	}

	public final int registerWord(final int id, final String path) {
		cache.put(id, path);
		return 1;
	}

	public final DictResult lookupWord(final int id, final String word) {
		final String path = (String) cache.get(id);
		// The version field is passed as the search depth, and 20000 matches the buffer size.
		result.length = file.decodeWord(path, word, buffer, 20000, version);
		return result;
	}
}
