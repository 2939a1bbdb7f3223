/*
 * SAX content handler that reads the integer text of totalRecord and vs elements. startElement
 * clears the shared text buffer and sets flag bits, characters appends each text chunk and
 * re-parses the whole buffer, and endElement clears the bits again. Elements are matched by
 * localName, so the parser must be namespace aware.
 */
package chapter.update;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class ChapterCountXmlHandler extends DefaultHandler2 {

	// bit flags marking the element currently being read: 288 for totalRecord, 256 for vs
	public int parseFlags;

	public int vsCount;
	public int totalRecordCount;

	private final StringBuilder textBuffer = new StringBuilder();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text can arrive in several chunks; the number is parsed from the whole buffer each time,
		// so chunks "12" then "3" give 12 and then 123.
		if (this.parseFlags == 288) {
			String text = textBuffer.append(ch, start, length).toString();
			// Empty element text resets the total to 0. Non-numeric text throws
			// NumberFormatException.
			if (TextUtils.isEmpty(text)) {
				this.totalRecordCount = 0;
			} else {
				this.totalRecordCount = Integer.parseInt(text);
			}
		}else if(this.parseFlags == 256){
			String temp = textBuffer.append(ch, start, length).toString();
			vsCount = Integer.parseInt(temp);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.compareTo("totalRecord") == 0) {
			// Clearing 288 also clears bit 256, since 288 is 256 plus 32.
			parseFlags &= ~288;
		}else if(localName.compareTo("vs") == 0){
			parseFlags &= ~256;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.compareTo("totalRecord") == 0) {
			textBuffer.setLength(0);
			parseFlags |= 288;
		}else if(localName.compareTo("vs") == 0){
			textBuffer.setLength(0);
			parseFlags |= 256;
		}
	}
}
