package cartoonextra;

/** An extension a comic reader may carry; the reader holds none. */
public class CartoonExtension {
}
