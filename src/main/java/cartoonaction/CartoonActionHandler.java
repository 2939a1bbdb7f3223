package cartoonaction;

/** A handler of comic reader actions; the reader holds none. */
public class CartoonActionHandler {
}
