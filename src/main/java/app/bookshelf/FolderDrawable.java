/*
 * Draws a folder tile as a theme-colored rectangle filling its bounds, with a centered label cut
 * to the characters that fit the width minus an end padding. Paints are built once in the
 * constructor, while the text is read on each draw.
 */
package app.bookshelf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class FolderDrawable extends BitmapDrawable
{
	public static final int TEXT_PADDING = Util.dipToPixel2(APP.getAppContext(), 20);
	public static final int TEXT_END_PADDING = Util.dipToPixel2(APP.getAppContext(), 6);

	public Paint paint;
	public TextPaint textPaint;
	public String text;
	public int textX;
	public int textY;

	public void initPaints()
	{
		paint = new Paint();
		paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));
	}

	public FolderDrawable()
	{
		initPaints();
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawRect(getBounds(), paint);
		if (!TextUtils.isEmpty(text))
		{
			int len = text.length();
			float[] widths = new float[len];
			textPaint.getTextWidths(text, widths);
			float textWidth = 0;
			int index;
			float maxWidth = getBounds().width() - TEXT_END_PADDING;
			// Stops at the first character that overflows, so index counts the characters that
			// fit: with widths of 10 and a limit of 35, the fourth character overflows and 3 are
			// kept.
			for (index = 0; index < len; index++)
			{
				textWidth += widths[index];
				if (textWidth > maxWidth)
				{
					break;
				}
			}
			String drawText = text.substring(0, index);
			Rect rect = new Rect();
			textPaint.getTextBounds(drawText, 0, drawText.length(), rect);
			textX = (getBounds().width() - (rect.right - rect.left)) / 2;
			// This is the top of a text box centered vertically; drawing at textY minus the
			// negative ascent places the baseline correctly.
			textY = (getBounds().height() - (int) (textPaint.descent() - textPaint
					.ascent())) / 2;
			canvas.drawText(drawText, textX, textY - textPaint.ascent(), textPaint);
		}
	}
}
