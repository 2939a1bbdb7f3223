/*
 * Holds a chapter's label together with an array of integer offsets.
 */
package epub.chapter;

public class ChapterData {
    public int[] offsets;
    public String label;
}
