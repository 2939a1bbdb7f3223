package filelist;

/**
 * The file types chosen for a scan of the storage.
 */
public interface PathChooseListener {
    void onPathsSelected(String[] paths);
}
