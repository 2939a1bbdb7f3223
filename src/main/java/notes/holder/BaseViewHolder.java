/*
 * Gives list rows a shared holder shape: the constructor stores the root view and calls the
 * findViews hook, bind records the position, and the other hooks do nothing unless overridden.
 */
package notes.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import notes.listener.NoteItemListener;

/**
 * Viewholder 基类
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public Context context;
    public View rootView;

    public int position;
    public NoteItemListener listener;

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        rootView = itemView;
        // Subclass field initializers run after this call and would overwrite anything findViews
        // assigns.
        findViews(itemView);
    }

    public void findViews(View rootView) {
    }

    public void bind(T itemData, int position) {
        this.position = position;
    }

    public void applyColors() {
    }

    public void setListener(NoteItemListener listener) {
        this.listener = listener;
    }



    public void release() {
    }

}
