package com.torbedor.iReader.cartoon;

/** One chapter of a comic's chapter list. */
public class CartoonPaint {
    public String mCartoonId;
    public int mPaintId;
    public String mPaintName;
    /** The chapter's fee type: -1 (or 0) free, else to be bought. */
    public int mFeeType;
    public int mPrice;

    public boolean isFree() {
        return mFeeType <= 0;
    }
}
