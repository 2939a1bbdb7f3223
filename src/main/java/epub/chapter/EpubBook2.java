/*
 * Book type that keeps AbsBook's behaviour and only reports format code 8.
 */
package epub.chapter;

public class EpubBook2 extends AbsBook {

	public EpubBook2(String bookPath) {
		super(bookPath);
	}

	@Override
	public int getFormatCode() {
		return 8;
	}
	
}
