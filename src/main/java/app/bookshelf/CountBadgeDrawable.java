/*
 * Draws a tinted theme background with bold white text on top. The background comes from
 * ThemeManager and is tinted with a theme color in the constructor. When autoSize is set, setText
 * sizes the bounds to a square around the text; otherwise the caller must set the bounds. draw
 * paints nothing while the text is empty or the background is null.
 */
package app.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class CountBadgeDrawable extends Drawable {
    public final boolean autoSize;
    public final Drawable background;
    public final Context context;
    public final int padding;
    public final Paint textPaint;
    public String text = "";

    public CountBadgeDrawable(Context context, boolean autoSize, int backgroundRes, int textSize) {
        this.context = context;
        this.autoSize = autoSize;
        this.textPaint = new Paint();
        // -1 is opaque white as an ARGB int.
        this.textPaint.setColor(-1);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setTextSize(textSize);
        this.background = ThemeManager.getInstance().getDrawable(backgroundRes);
        // SRC_ATOP tints only the background's existing non-transparent pixels.
        this.background.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        // This one-dp padding is passed negated to UiUtil.drawTextLine when the text is drawn.
        this.padding = Util.dipToPixel2(context, 1);
    }

    public CountBadgeDrawable(Context context, boolean autoSize) {
        this(context, autoSize, R.drawable.bookshelf_edit_num, Util.dipToPixel(context, 10));
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Alpha and color filter calls are ignored.
        return PixelFormat.UNKNOWN;
    }

    public void setText(String str) {
        this.text = str;
        if (this.autoSize) {
            // Square bounds around the text with 8dp padding on each side
            Rect rect = new Rect();
            this.textPaint.getTextBounds(str, 0, str.length(), rect);
            int max = Math.max(rect.width(), rect.height());
            // If 8dp converts to 24px, text measuring 20px by 14px gives a side of 24 * 2 + 20 =
            // 68, so the bounds are 0,0,68,68.
            setBounds(new Rect(0, 0, (Util.dipToPixel(APP.getAppContext(), 8) * 2) + max, (Util.dipToPixel(APP.getAppContext(), 8) * 2) + max));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.background != null && !TextUtils.isEmpty(this.text)) {
            Rect bounds = getBounds();
            this.background.setBounds(bounds);
            this.background.draw(canvas);
            // The text is laid out in the same rectangle the background was drawn into.
            UiUtil.drawTextLine(canvas, this.text, new RectF(bounds), 17, this.textPaint, -this.padding);
        }
    }
}
