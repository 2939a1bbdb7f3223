/*
 * Adapts a possibly null list of NotePage items to a RecyclerView, inflating each row from
 * notebook_item into a NotePageViewHolder that shares the adapter's NoteContext; a null list shows
 * zero rows.
 */
package notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.handwrite.engine.NotePage;

import java.util.List;

import app.privetro.NoteContext;
import ui.notepage.NotePageViewHolder;

public class NoteListAdapter extends RecyclerView.Adapter<NotePageViewHolder> {

    public Context context;
    public List<NotePage> notes;
    public NoteContext noteContext;

    public NoteListAdapter(Context context, NoteContext clpnt) {
        this.context = context;
        noteContext = clpnt;
    }

    @Override
    public void onBindViewHolder(NotePageViewHolder holder, int position) {
        // Skips binding for a null list or an out-of-range position, leaving the holder as it was.
        if (null != holder && null != notes && position < notes.size()) {
            holder.bind(notes.get(position), position);
        }
    }

    @Override
    public NotePageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.notebook_item, parent, false);
        return new NotePageViewHolder(view, noteContext);
    }

    /**
     * Only swaps the reference; no change notification is sent here.
     */
    public void setNotes(List<NotePage> notes) {
        this.notes = notes;
    }

    @Override
    public int getItemCount() {
        return null != notes ? notes.size() : 0;
    }

}
