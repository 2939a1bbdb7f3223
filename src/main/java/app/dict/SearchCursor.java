/*
 * Mutable int box that the dictionary search uses to return a second value.
 */
package app.dict;

public final class SearchCursor {
	public int offset = 0;

	public SearchCursor(final DictFile owner, final int value) {
		this.offset = 0;
	}
}
