package app.book;

/**
 * 文本行
 */
public class TextLine {
    public int lineHeight;
    public int lineWidth;
    // Is the line ending with a hyphen?
    public boolean hyphenated = false;
    // Is the line justified?
    public boolean justified = false;
    /**
     * text starts null; both flags default to false.
     */
    public CharSequence text;
    public int startX;
    public int startY;

}
