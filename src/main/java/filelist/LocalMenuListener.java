package filelist;

/**
 * The local files' menu: a scan for the chosen types, or the letter index.
 */
public interface LocalMenuListener extends PathChooseListener {
    void showLetterIndex();
}
