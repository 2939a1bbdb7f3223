package app.cloud;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.Comparator;

/**
 * Orders highlights as they stand in the book: by their start.
 */
public class HighLightComparator implements Comparator<BookHighLight> {

	public static HighLightComparator create() {
		return new HighLightComparator();
	}

	@Override
	public int compare(BookHighLight a, BookHighLight b) {
		return Long.compare(a.positionSL, b.positionSL);
	}
}
