/*
 * Shows downloadable themes in a RecyclerView grid, one row layout per theme. setData swaps the
 * backing list, onBindViewHolder fills each row and wires its tap, and the optional listener
 * receives the tapped view, the row's current position and the theme bound to that row.
 */
package filelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

/**
 * The theme grid: each theme's name and whether it is in use or downloaded; a tap tells the
 * listener.
 */
public class ThemeGridAdapter extends RecyclerView.Adapter<ThemeGridAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position, FileDownloadInfor theme);
    }

    private final Context context;
    private ArrayList<FileDownloadInfor> data = new ArrayList<>();
    private OnItemClickListener listener;

    public ThemeGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list becomes an empty one so getItemCount never reads a null list; a given list is
     * kept as it is, not copied.
     */
    public void setData(ArrayList<FileDownloadInfor> list) {
        data = list == null ? new ArrayList<FileDownloadInfor>() : list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.theme_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final FileDownloadInfor theme = data.get(position);
        holder.name.setText(theme.mShowName);
        // The state line is chosen in order: the theme whose name equals the reader's current skin
        // shows as in use, else a finished download shows as downloaded, else the theme's category
        // is shown.
        if (theme.mShowName != null && theme.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
            holder.state.setText(R.string.theme_in_use);
        } else if (theme.mDownload_INFO != null && theme.mDownload_INFO.downloadStatus == FileDownloadManager.STATUS_FINISH) {
            holder.state.setText(R.string.theme_downloaded);
        } else {
            holder.state.setText(theme.mCategory);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing; the position is read at tap time, so it
                // follows moves since binding and can be RecyclerView.NO_POSITION for a row being
                // removed.
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition(), theme);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.theme_item_name);
            state = (TextView) view.findViewById(R.id.theme_item_state);
        }
    }
}
