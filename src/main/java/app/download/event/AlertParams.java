/*
 * Collects the settings for an alert dialog (texts, icon, theme, custom view, cancel behaviour and
 * click callback) in a mutable Builder and copies them into an AlertParams when build() is called.
 * Callers chain the setters, call build(), and then read the public fields of the result. The
 * Builder can be reused afterwards, since build() only reads from it.
 */
package app.download.event;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 带参数构建
 */
public class AlertParams {

    public Context context;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public boolean cancelable = true;
    public Drawable icon;
    public DialogCallback listener;
    public int theme;
    public View view;

    /**
     * Copies every Builder field once, so later changes to the Builder do not reach this instance.
     * Most fields go through the static getters, while view and theme are read directly, with the
     * same result.
     */
    private AlertParams(Builder builder){
        context = Builder.getContext(builder);
        title = Builder.getTitle(builder);
        message = Builder.getMessage(builder);
        positiveText = Builder.getPositiveText(builder);
        negativeText = Builder.getNegativeText(builder);
        cancelable = Builder.isCancelable(builder);
        icon = Builder.getIcon(builder);
        listener = Builder.getListener(builder);
        view = builder.view;
        theme = builder.theme;
    }

    public static final class Builder{

        public Context context;
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        /**
         * cancelable defaults to true and theme to 0 when their setters are not called.
         */
        public boolean cancelable = true;
        public Drawable icon;
        public DialogCallback listener;
        public int theme;
        /**
         * No setter exists for view, so it stays null unless the public field is assigned before
         * build().
         */
        public View view;

        /**
         * The context is the only value the constructor takes; every other field may be left null
         * or at its default.
         */
        public Builder(Context context){
            this.context = context;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String positiveText){
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText){
            this.negativeText = negativeText;
            return this;
        }

        public Builder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(Drawable icon){
            this.icon = icon;
            return this;
        }

        public Builder setListener(DialogCallback listener){
            this.listener = listener;
            return this;
        }

        public Builder setTheme(int theme){
            this.theme = theme;
            return this;
        }

        public AlertParams build(){
            return new AlertParams(this);
        }

        /**
         * Static accessors used by the AlertParams constructor; each returns the named Builder
         * field as is.
         */
        public static Context getContext(Builder builder){
            return builder.context;
        }
        public static String getTitle(Builder builder){
            return builder.title;
        }
        public static String getMessage(Builder builder){
            return builder.message;
        }
        public static String getPositiveText(Builder builder){
            return builder.positiveText;
        }
        public static String getNegativeText(Builder builder){
            return builder.negativeText;
        }
        public static boolean isCancelable(Builder builder){
            return builder.cancelable;
        }
        public static Drawable getIcon(Builder builder){
            return builder.icon;
        }
        public static DialogCallback getListener(Builder builder){
            return builder.listener;
        }
    }

    /**
     * Click and cancel callbacks, each given the dialog that raised it.
     */
    public interface DialogCallback{
        void onPositiveClick(DialogInterface dialog);
        void onNegativeClick(DialogInterface dialog);
        void onCancel(DialogInterface dialog);

    }

}
