/*
 * Supplies the books of a given type whose updates the magazine check should query.
 */
package chapter.update;

import com.torbedor.iReader.read.chap.BookUpdateItem;

import java.util.ArrayList;

public interface UpdateBookProvider {
	ArrayList<BookUpdateItem> getUpdateBooks(int bookType);
}
