/*
 * One index record: three little-endian integers read by the dictionary search.
 */
package app.dict;

public final class IndexEntry {
	public int firstChar;
	public int dataOffset;
	public int childIndex;

	public IndexEntry(final DictFile owner) {
	}
}
