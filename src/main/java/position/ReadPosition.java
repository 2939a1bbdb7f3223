package position;

/**
 * Where an HTML-based book is opened: the page's address and how far it was scrolled.
 */
public class ReadPosition {
    public String position;
    public float offsetX;
    public float offsetY;
}
