/*
 * Lookup output; length may hold a negative error code instead.
 */
package app.dict;

public final class DictResult {
	public byte[] data;
	public int length;
}
