package reader.chaplist;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the chapter panel: its rows are the items of a list that can be swapped.
 */
public abstract class ListAdapterBase extends BaseAdapter {
    protected List mList;

    public ListAdapterBase(List list) {
        mList = list == null ? new ArrayList() : list;
    }

    public void setData(List list) {
        mList = list == null ? new ArrayList() : list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
