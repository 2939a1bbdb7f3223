/*
 * Turns JSON arrays from the cloud into BookMark and BookHighLight objects and hands each one to
 * the inherited target. Both parse methods walk the array element by element and read fields with
 * opt defaults, so missing keys become empty strings or zero. Each element sits in its own try, so
 * one bad entry is logged and skipped while the rest still load. Highlights are sorted once, after
 * the whole array has been added.
 */
package app.cloud;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookNoteParser extends BaseNoteParser {

	@Override
	public void parseMarks(JSONArray objs) {

		// A null array counts as length zero, so nothing is added.
		int size = objs == null ? 0 : objs.length();
		for (int i = 0; i < size; i++) {
			try {
				JSONObject obj = objs.getJSONObject(i);
				String uniqueCheck = obj.optString("uniquecheck", "");
				String summary = obj.optString("marksummary", "");
				String pos = obj.optString("markpostion", "");
				// The percent arrives as a string; a value that Float.parseFloat rejects throws,
				// and only this mark is lost.
				String percent = obj.optString("markpercent", "0.0");
				int style = obj.optInt("markstyle", 0);
				long time = obj.optLong("marktime", 0);
				BookMark book = new BookMark();
				book.mDate = time;
				book.mPercent = Float.parseFloat(percent);
				book.mPositon = pos;
				book.mStyle = style;
				book.mSummary = summary;
				target.addMark(book);
			} catch (Exception e) {
				LOG.e(e);
			}
		}
	}

	@Override
	public void parseHighLights(JSONArray objs) {
		int size = objs == null ? 0 : objs.length();
		for (int i = 0; i < size; i++) {
			try {
				JSONObject obj = objs.getJSONObject(i);
				String uniqueCheck = obj.optString("uniquecheck", "");
				int style = obj.optInt("style", 0);
				int color = obj.optInt("color", 0);
				String summary = obj.optString("summary", "");
				String remark = obj.optString("remark", "");
				String postionStart = obj.optString("positionstart", "");
				String postionEnd = obj.optString("positionend", "");
				long positionEndL = obj.optLong("positionendl", 0);
				long positionStartL = obj.optLong("positionstartl", 0);
				long time = obj.optLong("marktime", 0);
				BookHighLight book = new BookHighLight();
				book.color = color;
				book.positionE = postionEnd;
				book.positionS = postionStart;
				book.positionEL = positionEndL;
				book.positionSL = positionStartL;
				book.remark = remark;
				book.summary = summary;
				book.style = time;
				book.mIdea = new ParagraphIdeaBean();
				// These idea fields use optInt without a default, so absent keys give 0.
				book.mIdea.noteType = obj.optInt("notesType");
				book.mIdea.chapterId = obj.optInt("chapterId");
				book.mIdea.paragraphId = obj.optInt("paragraphId");
				book.mIdea.paragraphOffset = obj.optInt("paragraphOffset");
				book.mIdea.paragraphOffset = obj.optInt("paragraphOffset");

				target.addHighLight(book);
			} catch (Exception e) {
				LOG.e(e);
			}
		}
		// Sorting waits until every element is added, and a null or single-entry list is left as
		// is.
		int size2 = target.highLights == null ? 0 : target.highLights.size();
		if (size2 > 1) Collections.sort(target.highLights, HighLightComparator.create());
	}
}
