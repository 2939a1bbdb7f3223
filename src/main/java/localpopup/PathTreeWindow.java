/*
 * Shows a list of folders in a focusable popup that fills the width and wraps its height. Callers
 * fill nodes with addNode, in display order, then call refresh to put them on screen; a tap maps
 * its row position straight back into nodes and hands that node to the listener.
 */
package localpopup;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

/**
 * The folders from the storage root down to the current one, as a drop-down; choosing one opens
 * it.
 */
public class PathTreeWindow extends PopupWindow {

    /**
     * Only name is read here; toString returns it, which is the text the list's simple rows show.
     */
    public static class PathNode {
        public boolean expanded;
        public String name;
        public int level;
        public String path;

        @Override
        public String toString() {
            return name;
        }
    }

    public interface PathSelectListener {
        void onNodeSelected(PathNode node);
    }

    public final ArrayList<PathNode> nodes = new ArrayList<>();
    public final ListView listView;
    public final Application application;
    public final boolean isImageMode;
    public PathSelectListener listener;

    public PathTreeWindow(View content, PathSelectListener listener, Application application, boolean isImageMode) {
        super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.listener = listener;
        this.application = application;
        this.isImageMode = isImageMode;
        listView = (ListView) content.findViewById(R.id.path_tree_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PathTreeWindow.this.listener != null) {
                    PathTreeWindow.this.listener.onNodeSelected(nodes.get(position));
                }
            }
        });
    }

    /** Adds the folder at the top (first) or at the end of the tree. */
    public void addNode(PathNode node, boolean first) {
        if (first) {
            // Inserting at index 0 shifts the rest down, so adding from the current folder up with
            // first set puts the root at the top.
            nodes.add(0, node);
        } else {
            nodes.add(node);
        }
    }

    public void setOnPathSelectListener(PathSelectListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // addNode only changes the list; a new adapter over nodes is what makes the rows show.
        listView.setAdapter(new ArrayAdapter<>(application, android.R.layout.simple_list_item_1, nodes));
    }

    public void setSelectedPosition(int position) {
        // A negative position such as -1 selects the first row.
        listView.setSelection(Math.max(0, position));
    }
}
