package app.download4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The dialog builder used when the host hands in none: a plain AlertDialog.
 */
public class DefaultDialogFactory {
    public static class DefaultDialogBuilder implements DialogBuilder {
        public final AlertDialog.Builder builder;

        public DefaultDialogBuilder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        @Override
        public DialogBuilder setTitle(int resId) {
            builder.setTitle(resId);
            return this;
        }

        @Override
        public DialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        @Override
        public DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            builder.setPositiveButton(resId, l);
            return this;
        }

        @Override
        public DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener l) {
            builder.setNegativeButton(resId, l);
            return this;
        }

        @Override
        public DialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        @Override
        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            builder.setOnCancelListener(onCancelListener);
            return this;
        }

        @Override
        public DialogHandle create() {
            final AlertDialog dialog = builder.create();
            return new DialogHandle() {
                @Override
                public void show() {
                    dialog.show();
                }

                @Override
                public boolean isShowing() {
                    return dialog.isShowing();
                }
            };
        }
    }
}
