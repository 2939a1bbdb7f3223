/*
 * Empty helper that each dictionary file creates; its constructor ignores the owner.
 */
package app.dict;

public final class DictFileHelper {
	public DictFileHelper(final DictFile owner) {
	}
}
