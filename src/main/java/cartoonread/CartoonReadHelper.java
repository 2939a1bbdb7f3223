package cartoonread;

/** A helper a comic reader may carry; the reader holds none. */
public class CartoonReadHelper {
}
