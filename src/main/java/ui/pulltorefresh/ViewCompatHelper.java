/*
 * Calls View APIs from newer Android releases only when the running SDK has them, and otherwise
 * falls back to older calls or does nothing. The newer calls live in nested classes so that they
 * are referenced only after the version check passes.
 */
package ui.pulltorefresh;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewCompatHelper
{
  public static void postOnAnimation(View view, Runnable runnable)
  {
    // Below API 16 the Runnable is delayed a fixed 16 ms, about one frame at 60 fps.
    if (Build.VERSION.SDK_INT >= 16)
      ViewCompatApi16.postOnAnimation(view, runnable);
    else
      view.postDelayed(runnable, 16L);
  }

  public static void setBackgroundCompat(View view, Drawable drawable)
  {
    if (Build.VERSION.SDK_INT >= 16)
      ViewCompatApi16.setBackground(view, drawable);
    else
      view.setBackgroundDrawable(drawable);
  }

  /**
   * Below API 11 the layer type is left unchanged.
   */
  public static void setLayerTypeCompat(View view, int type)
  {
    if (Build.VERSION.SDK_INT >= 11)
      ViewCompatApi11.setLayerType(view, type);
  }

  @TargetApi(11)
  public static class ViewCompatApi11
  {
    public static void setLayerType(View view, int type)
    {
      view.setLayerType(type, null);
    }
  }

  @TargetApi(16)
  public static class ViewCompatApi16
  {
    public static void postOnAnimation(View view, Runnable runnable)
    {
      view.postOnAnimation(runnable);
    }

    public static void setBackground(View view, Drawable background)
    {
      view.setBackground(background);
    }
  }
}
