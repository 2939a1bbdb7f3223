/*
 * Partial DialogBuilder base; setCancelable returns null, not a builder.
 */
package app.download4;

public abstract class AbstractDialogBuilder implements DialogBuilder {

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        return null;
    }

}
