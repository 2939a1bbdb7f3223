package com.torbedor.iReader.cartoon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A comic's chapter list as the server gives it (the body of its answer): name, author, status
 * ("Y" when the comic is over) and the chapters.
 */
public class ParserPaints {
    public String mCartoonName;
    public String mCartoonAuthor;
    public String mCartoonStatus;
    public List<CartoonPaint> mPaints;

    public List<CartoonPaint> getPaints() {
        return mPaints;
    }

    /** Parses a chapter list body; null when it is not one. */
    public static ParserPaints parse(String cartoonId, JSONObject body) {
        if (body == null) {
            return null;
        }
        JSONArray list = body.optJSONArray("chapters");
        if (list == null) {
            return null;
        }
        ParserPaints paints = new ParserPaints();
        paints.mCartoonName = body.optString("name", null);
        paints.mCartoonAuthor = body.optString("author", null);
        paints.mCartoonStatus = body.optString("status", null);
        paints.mPaints = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            CartoonPaint paint = new CartoonPaint();
            paint.mCartoonId = cartoonId;
            paint.mPaintId = item.optInt("id");
            paint.mPaintName = item.optString("name");
            paint.mFeeType = item.optInt("feeType", -1);
            paint.mPrice = item.optInt("price");
            paints.mPaints.add(paint);
        }
        return paints;
    }
}
