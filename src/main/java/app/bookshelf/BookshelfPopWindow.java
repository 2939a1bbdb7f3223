/*
 * Shows a short title bubble in a popup, with one arrow image chosen by the pop mode, and can
 * close itself after three seconds. The constructor inflates the layout, sets arrow visibility,
 * schedules the auto-close, configures the popup and registers it with ShelfDialogManager. dismiss
 * notifies the listener and unregisters the window before closing it. Tint and text color can be
 * changed after construction, and errors from showing or closing are logged rather than thrown.
 */
package app.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.shelf.ShelfDialogManager;

public class BookshelfPopWindow extends PopupWindow
{
	/**
	 * These are distinct bit values, but the constructor only compares for equality, so a combined
	 * value changes no arrow visibility and the layout's defaults remain.
	 */
	public static final int POP_MODE_LEFT = 1;
	public static final int POP_MODE_TOP_LEFT = 1 << 1;
	public static final int POP_MODE_TOP_RIGHT = 1 << 2;
	public static final int POP_MODE_TOP_MIDDLE = 1 << 4;

	/**
	 * Stored and returned by the arrow-mode accessors; nothing else in this class reads it.
	 */
	public static final int ARROW_MODE_1 = 1;
	public static final int ARROW_MODE_2 = 1 << 1;
	public static final int ARROW_MODE_3 = 3;
	public ImageView leftImage;
	public ImageView topMiddleImage;
	public ImageView topRightImage;
	public ImageView topLeftImage;
	public TextView titleView;
	public View contentView;

	public Context context;

	public int popMode;
	public int arrowMode;

	public DismissListener listener;

	public BookshelfPopWindow(Context context, int popMode, String title,
			DismissListener listener)
	{
		this(context, popMode, title, true, listener);
	}

	private void setTitleBackground(Drawable d)
	{
		if (titleView != null)
		{
			titleView.setBackgroundDrawable(d);
		}
	}

	public interface DismissListener
	{
		void onDismiss();
	}

	/**
	 * Measures the content with unspecified specs so it reports its natural width, which can be
	 * read before the popup is shown; returns 0 without content.
	 */
	public int getContentWidth()
	{
		if (contentView == null)
		{
			return 0;
		}
		contentView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		return contentView.getMeasuredWidth();
	}

	public int getArrowMode()
	{
		return arrowMode;
	}

	/**
	 * Recolors every arrow with SRC_IN, which keeps each arrow's shape and replaces its color. It
	 * also gives the title a rounded background built from the same tint.
	 */
	public void setTint(int tint)
	{
		setArrowTint(leftImage,tint);
		setArrowTint(topLeftImage, tint);
		setArrowTint(topRightImage, tint);
		setArrowTint(topMiddleImage, tint);
		setTitleBackground(Util.getShapeRoundBg(Color.TRANSPARENT,Color.TRANSPARENT,Util.dipToPixel2(5),tint));
	}

	public void setArrowTint(ImageView iv,int tint){
		if(iv ==null){
			return;
		}
		iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	public void setTextColor(int color)
	{
		if(titleView!=null){
			titleView.setTextColor(color);
		}
	}

	public void setArrowMode(int arrowMode)
	{
		this.arrowMode = arrowMode;
	}

	/**
	 * The listener runs and the window leaves the manager before the real dismissal, so both
	 * happen even when super.dismiss throws.
	 */
	@Override public void dismiss()
	{
		if(listener!=null){
			listener.onDismiss();
		}
		ShelfDialogManager.getInstance().removeDialog(this);
		try
		{
			super.dismiss();
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}
	}

	@Override public void showAsDropDown(View anchor, int xoff, int yoff)
	{
		try
		{
			// When Util.needGone() reports true, the popup is not shown at all.
			if (!Util.needGone())
			{
				super.showAsDropDown(anchor, xoff, yoff);
			}
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}
	}

	public BookshelfPopWindow(Context context, int popMode, String title,
			boolean autoDismiss, DismissListener listener)
	{
		this.context = context;
		this.popMode = popMode;
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.bookshelf_popwindow, null);

		leftImage = (ImageView) contentView.findViewById(R.id.iv_left);
		topMiddleImage = (ImageView) contentView.findViewById(R.id.iv_top_middle);
		topRightImage = (ImageView) contentView.findViewById(R.id.iv_top_right);
		topLeftImage = (ImageView) contentView.findViewById(R.id.iv_top_left);
		titleView = (TextView) contentView.findViewById(R.id.tv_popwindow);
		titleView.setText(title);

		// 计算提示内容气泡小图标位置
		if (popMode == POP_MODE_LEFT)
		{
			leftImage.setVisibility(View.VISIBLE);
			topLeftImage.setVisibility(View.GONE);
			topRightImage.setVisibility(View.GONE);
			topMiddleImage.setVisibility(View.GONE);
		}
		else if (popMode == POP_MODE_TOP_LEFT)
		{
			leftImage.setVisibility(View.GONE);
			topLeftImage.setVisibility(View.VISIBLE);
			topRightImage.setVisibility(View.GONE);
			topMiddleImage.setVisibility(View.GONE);
		}
		else if (popMode == POP_MODE_TOP_RIGHT)
		{
			// The top-right mode hides the left and middle arrows with INVISIBLE rather than GONE,
			// so they still take up layout space.
			leftImage.setVisibility(View.INVISIBLE);
			topLeftImage.setVisibility(View.GONE);
			topRightImage.setVisibility(View.VISIBLE);
			topMiddleImage.setVisibility(View.INVISIBLE);
		}
		else if (popMode == POP_MODE_TOP_MIDDLE)
		{
			leftImage.setVisibility(View.GONE);
			topLeftImage.setVisibility(View.GONE);
			topRightImage.setVisibility(View.GONE);
			topMiddleImage.setVisibility(View.VISIBLE);
		}

		// 3秒延时隐藏
		if (autoDismiss)
		{
			// Posted on the content view. After 3000 ms it closes the popup only if it is still
			// showing, so an earlier dismissal is not repeated.
			contentView.postDelayed(new Runnable()
			{
				public void run()
				{
					if (isShowing())
					{
						dismiss();
					}
				}
			}, 3000);
		}

		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(R.style.BookShelfPopWindowAnimation);
		// Being focusable and outside-touchable, with a background set, lets a touch outside the
		// popup close it.
		this.setFocusable(true);
        this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(contentView);
		// Registered on every construction, whether or not the popup is ever shown; dismiss
		// removes it again.
		ShelfDialogManager.getInstance().addDialog(this);
	}
}
