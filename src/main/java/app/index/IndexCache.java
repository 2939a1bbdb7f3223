/*
 * Holds the file layout and parsed summary for an index kept under a base directory, with a
 * "capword" cache subdirectory inside it. Subclasses supply readIndex and decodeAt. The cached
 * wrappers call them only when the requested id differs from the last one or forced is set, and
 * they record that id in currentId. The per-id path builders read currentId, so they name files
 * for whichever id was last requested through either wrapper.
 */
package app.index;

import java.io.File;

public abstract class IndexCache {
	public boolean active;
	public boolean loaded;
	public String lastText;
	public int count;
	public int blockSize;
	public int blockCount;
	public String lixFile;
	public String countFile;
	public String basePath;
	public int currentId;
	public char[] charBuffer;
	public int[] wordOffsets;
	public String[] wordKeys;
	public boolean forced;
	public String infoFile;
	public int[] pageOffsets;
	public String[] pageNames;
	public Integer[] boxedIds;
	public String[] suffix_names;
	public String cacheDir;

	/**
	 * File names are appended to base with no separator, so base must end in one: "/d/" gives
	 * cacheDir "/d/capword/" and indexPath "/d/index.lix".
	 */
	public IndexCache(String base) {
		blockSize = -1;
		blockCount = -1;
		pageNames = null;
		pageOffsets = null;
		countFile = "count.idx";
		lixFile = "index.lix";
		infoFile = "info.txt";
		basePath = null;
		currentId = -1;
		suffix_names = null;
		boxedIds = null;
		charBuffer = null;
		active = false;
		lastText = "";
		cacheDir = null;
		forced = false;
		basePath = base;
		cacheDir = base + "capword" + File.separator;
	}

	public abstract int readIndex(int n);

	public abstract int decodeAt(int n);

	/**
	 * Returns 2 without decoding when n is already current. currentId is shared with readCached,
	 * so readCached(5) followed by decodeCached(5) skips the decode.
	 */
	public final int decodeCached(final int n) {
		if (currentId == n && !forced) {
			return 2;
		}
		// currentId is set before the subclass call, so a failed call for n still short-circuits
		// the next request for n unless forced is set.
		currentId = n;
		return this.decodeAt(n);
	}

	public final void setActive(final boolean active) {
		this.active = active;
	}

	public final int readCached(final int n) {
		if (currentId == n && !forced) {
			return 2;
		}
		currentId = n;
		return this.readIndex(n);
	}

	public final void setLoaded(final boolean loaded) {
		this.loaded = loaded;
	}

	// Parses a '|'-separated info line: text|?|count|blockSize|blockCount[|extra]
	public final void parseInfo(final String s) {
		// Null or empty input leaves all fields unchanged.
		if (s == null) {
			return;
		}
		if (s.length() <= 0) {
			return;
		}
		// The pipe is escaped because split takes a regex. At least five fields are required,
		// otherwise indexing throws, and non-numeric counts throw NumberFormatException; for
		// example "hello|x|120|16|8" gives lastText "hello", count 120, blockSize 16 and
		// blockCount 8.
		final String[] split = s.split("\\|");
		this.lastText = split[0];
		this.count = Integer.valueOf(split[2]);
		this.blockSize = Integer.valueOf(split[3]);
		this.blockCount = Integer.valueOf(split[4]);
		if (split.length > 5) {
			Integer.valueOf(split[5]);
		}
	}

	/**
	 * When true, both cached wrappers rerun the subclass method even for the current id.
	 */
	public final void setForced(final boolean forced) {
		this.forced = forced;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final boolean isLoadedAndActive() {
		return this.loaded && this.active;
	}

	public final int getCount() {
		return this.count;
	}

	public final String getLastText() {
		return this.lastText;
	}

	public final String indexPath() {
		return this.basePath + this.lixFile;
	}

	public final String countPath() {
		return this.basePath + this.countFile;
	}

	public final String cacheCountPath() {
		return this.cacheDir + this.countFile;
	}

	public final String cacheIndexPath() {
		return this.cacheDir + this.lixFile;
	}

	public final String infoPath() {
		return this.basePath + this.infoFile;
	}

	public final boolean isForced() {
		return this.forced;
	}

	public final int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * Uses currentId, so before any request this yields basePath + "-1.lix"; with base "/d/" and
	 * id 7 it gives "/d/7.lix".
	 */
	public final String lixPath() {
		return this.basePath + this.currentId + ".lix";
	}

	public final String getBasePath() {
		return this.basePath;
	}

	public final int getBlockCount() {
		return this.blockCount;
	}

	public final String dixPath() {
		return this.basePath + this.currentId + ".dix";
	}

	public final String idxPath() {
		return this.basePath + this.currentId + ".idx";
	}

	public final String cacheIdxPath() {
		return this.cacheDir + this.currentId + ".idx";
	}

	public final String cacheDixPath() {
		return this.cacheDir + this.currentId + ".dix";
	}

	/**
	 * With base "/d/" and id 7 this gives "/d/capword/7.lix".
	 */
	public final String cacheLixPath() {
		return this.cacheDir + this.currentId + ".lix";
	}
}
