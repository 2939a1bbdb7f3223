/*
 * Eagerly creates the single shared DfpManager when this holder class is initialized.
 */
package ad.dfp;

public final class DfpManagerHolder {
    public static final DfpManager INSTANCE = new DfpManager(null);

    public static DfpManager getInstance() {
        return INSTANCE;
    }
}
