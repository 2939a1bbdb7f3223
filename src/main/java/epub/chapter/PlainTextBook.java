/*
 * Book type with format code 23 that reports itself as not cacheable.
 */
package epub.chapter;

public class PlainTextBook extends AbsBook {

	public PlainTextBook(String bookPath) {
		super(bookPath);
	}
	
	@Override
	public int getFormatCode() {
		return 23;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}
	
}
