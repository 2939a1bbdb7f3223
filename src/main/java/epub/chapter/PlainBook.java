/*
 * Layout book that is never serial and reports book type 25.
 */
package epub.chapter;

public class PlainBook extends LayoutBook
{
	public PlainBook(String bookPath)
	{
		super(bookPath);

	}

	@Override
	public boolean isSerialBook()
	{
		return false;
	}

	@Override
	public int getBookType()
	{
		return 25;
	}

}
