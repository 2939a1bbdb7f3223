/*
 * Builds and configures the app's dialogs. Callers fill a ZYDialog.Builder through its chained
 * setters, then create() makes the dialog, sets its window background and layout attributes, and
 * wires the listeners. A list or grid inside the content gets an item listener only if it was
 * tagged with setTagOnZYItemClick before create() runs; that listener forwards each tap, with the
 * dialog, to the builder's OnZYItemClickListener.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

/**
 * The app's dialog. newDialog builds one around a content view, placed and dressed as the builder
 * says; a list or grid in the content marked with setTagOnZYItemClick reports its taps to the
 * builder's OnZYItemClickListener.
 */
public class ZYDialog extends Dialog {
    /**
     * The tag value create() searches for with findViewWithTag; the view carrying it must be an
     * AdapterView, since the found view is cast to one.
     */
    public static final String TAG_ITEM_CLICK = "ZYDialog.itemClick";

    public ZYDialog(Context context) {
        super(context);
    }

    public ZYDialog(Context context, int theme) {
        super(context, theme);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    /** Marks the list or grid whose taps go to the dialog's item listener. */
    public static void setTagOnZYItemClick(View view) {
        // Replaces any tag already on the view, so the marked view can't keep another default tag.
        view.setTag(TAG_ITEM_CLICK);
    }

    public static class Builder {
        public final Context context;
        /**
         * Zero in theme, windowFormat, animationId, gravity or backgroundResource leaves the
         * platform's value in place; the offsets are written on every create(), 0 by default.
         */
        public int theme, windowFormat, animationId, gravity, backgroundResource, offsetX, offsetY;
        /**
         * Written into the window's width on every create(); the default makes the dialog fill its
         * parent's width.
         */
        public int windowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        public boolean transparent, canceledOnTouchOutside = true, cancelable = true;
        /**
         * -1 keeps the window's own dim; create() overrides it only for values of 0 or more.
         */
        public float dimAmount = -1;
        public View content;
        public OnZYKeyListener keyListener;
        public OnZYItemClickListener itemClickListener;
        public DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTheme(int theme) { this.theme = theme; return this; }

        public Builder setWindowFormat(int format) { this.windowFormat = format; return this; }

        public Builder setAnimationId(int animationId) { this.animationId = animationId; return this; }

        public Builder setGravity(int gravity) { this.gravity = gravity; return this; }

        public Builder setTransparent(boolean transparent) { this.transparent = transparent; return this; }

        public Builder setDimAmount(float dimAmount) { this.dimAmount = dimAmount; return this; }

        public Builder setWindowWidth(int width) { this.windowWidth = width; return this; }

        public Builder setContent(View content) { this.content = content; return this; }

        /** The same as setContent. */
        public Builder setRootView(View content) { return setContent(content); }

        public Builder setOffsetX(int x) { this.offsetX = x; return this; }

        public Builder setOffsetY(int y) { this.offsetY = y; return this; }

        public Builder setBackgroundResource(int resId) { this.backgroundResource = resId; return this; }

        public Builder setCanceledOnTouchOutside(boolean cancel) { this.canceledOnTouchOutside = cancel; return this; }

        /** Whether back closes the dialog. */
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setOnZYKeyCallbackListener(OnZYKeyListener listener) { this.keyListener = listener; return this; }

        public Builder setOnZYItemClickListener(OnZYItemClickListener listener) { this.itemClickListener = listener; return this; }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) { this.dismissListener = listener; return this; }

        public ZYDialog create() {
            // Theme 0 picks the constructor without a theme, so the platform default applies.
            final ZYDialog dialog = theme != 0 ? new ZYDialog(context, theme) : new ZYDialog(context);
            // The title feature must be requested before setContentView adds content, or the
            // window throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            Window window = dialog.getWindow();
            // When both transparent and backgroundResource are set, only the clear colour is
            // applied.
            if (transparent) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            } else if (backgroundResource != 0) {
                window.setBackgroundDrawableResource(backgroundResource);
            }
            // The attributes are edited in place and handed back through setAttributes, so the
            // window applies them together.
            WindowManager.LayoutParams params = window.getAttributes();
            if (gravity != 0) {
                params.gravity = gravity;
            }
            params.x = offsetX;
            params.y = offsetY;
            params.width = windowWidth;
            if (windowFormat != 0) {
                params.format = windowFormat;
            }
            if (animationId != 0) {
                params.windowAnimations = animationId;
            }
            // With the default -1 this branch is skipped; 0 removes the dimming, and 0.5 dims the
            // screen behind to half.
            if (dimAmount >= 0) {
                params.dimAmount = dimAmount;
            }
            window.setAttributes(params);
            // Searches the content view and its descendants for the tagged view; with no content
            // or no tagged view, no item listener is set.
            final AdapterView<?> list = content == null ? null : (AdapterView<?>) content.findViewWithTag(TAG_ITEM_CLICK);
            if (list != null && itemClickListener != null) {
                // The wrapper passes the dialog along with each tap.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        itemClickListener.onItemClick(dialog, parent, view, position, id);
                    }
                });
            }
            if (keyListener != null) {
                // The wrapper hands on the ZYDialog rather than the DialogInterface, and its
                // return value decides whether the key is used up, so returning false still lets
                // back cancel a cancelable dialog.
                dialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        return keyListener.onKeyCallback(dialog, keyCode, event);
                    }
                });
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            return dialog;
        }
    }
}
