/*
 * Setters for the texts, drawable and typeface of a pull-to-refresh loading layout, reached
 * through getLoadingLayoutProxy so callers need not know its concrete type.
 */
package ui.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public abstract interface PullLabels
{
  public abstract void setLastUpdatedLabel(CharSequence label);

  public abstract void setLoadingDrawable(Drawable drawable);

  public abstract void setPullLabel(CharSequence label);

  public abstract void setRefreshingLabel(CharSequence label);

  public abstract void setReleaseLabel(CharSequence label);

  public abstract void setTextTypeface(Typeface typeface);
}
