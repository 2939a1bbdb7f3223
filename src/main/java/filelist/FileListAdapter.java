package filelist;

import android.content.Context;

/**
 * The local file list's adapter, under the name the file browser uses (see ui.filelist).
 */
public class FileListAdapter extends ui.filelist.FileListAdapter {
    public FileListAdapter(Context context) {
        super(context);
    }
}
