package filelist;

import com.torbedor.iReader.bookshelf.item.FileItem;

/**
 * A scan found a file; position is the count found so far.
 */
public interface FileItemCallback {
    void onItemAction(FileItem fileItem, int position);
}
