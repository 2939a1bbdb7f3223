package cartoon;

/** A comic's reading layout for one orientation: its open type, the mode picked and its display modes. */
public class CartoonLayoutResult {
    public int openType;
    public int cartoonType;
    public int displayMode;

    public CartoonLayoutResult(int openType, int cartoonType, int displayMode) {
        this.openType = openType;
        this.cartoonType = cartoonType;
        this.displayMode = displayMode;
    }
}
