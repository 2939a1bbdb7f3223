/*
 * Draws a selection icon bitmap into fixed bounds on a canvas. At construction, the selected-icon
 * bitmap is loaded through VolleyLoader and its size becomes the bounds. That size also overwrites
 * the shared static ICON_WIDTH and ICON_HEIGHT, which start at 28dp. drawSelectIcon then takes the
 * bitmap of whatever resource it is given from ThemeManager and draws it into those bounds.
 */
package app.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class SelectIconDrawable extends BitmapDrawable {
    public static int ICON_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 28);
    public static final int SELECTED_ICON_RES = R.drawable.bookshelf_edit_selected;
    public static int ICON_WIDTH = Util.dipToPixel2(APP.getAppContext(), 28);
    public static final int UNSELECTED_ICON_RES = R.drawable.bookshelf_edit_unselected;
    public Paint fillPaint;
    public int iconRes;
    public TextPaint textPaint;
    public Bitmap bitmap;

    public SelectIconDrawable() {
        initIcon();
    }

    public void drawSelectIcon(Canvas canvas, int i) {
        this.iconRes = i;
        this.bitmap = ((BitmapDrawable) ThemeManager.getInstance().getDrawable(this.iconRes)).getBitmap();
        // A null source rectangle draws the whole bitmap scaled into the current bounds.
        canvas.drawBitmap(this.bitmap, null, getBounds(), this.fillPaint);
    }

    public void initIcon() {
        this.iconRes = SELECTED_ICON_RES;
        this.fillPaint = new Paint();
        this.fillPaint.setColor(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle));
        this.bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), this.iconRes);
        // Every new instance rewrites the static sizes shared by all instances.
        ICON_WIDTH = this.bitmap.getWidth();
        ICON_HEIGHT = this.bitmap.getHeight();
        setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
    }
}
