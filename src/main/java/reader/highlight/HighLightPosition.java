/*
 * Plain data holder for a highlight position: chapter, paragraph, offset, index, and whether it is
 * an idea.
 */
package reader.highlight;

public class HighLightPosition {
    public int chapterId;
    public int paragraphId;
    public double offset;
    public int index;
    public boolean isIdea;
}
