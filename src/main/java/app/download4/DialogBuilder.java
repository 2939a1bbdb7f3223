/*
 * Fluent dialog builder where each setter returns a builder for chaining. create yields a
 * DialogHandle to show.
 */
package app.download4;

import android.content.DialogInterface;

public interface DialogBuilder {

    DialogBuilder setTitle(int resId);

    DialogBuilder setMessage(String resId);

    DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener l);

    DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener l);

    DialogBuilder setCancelable(boolean cancelable);

    DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener);

    DialogHandle create();


}
