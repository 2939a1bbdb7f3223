/*
 * Shows the bookshelf as grid cells or list rows, reading each position's entry (a book, a folder
 * or an "add more books" tile) from the BookShelfManager singleton. getView sends layout 1 to
 * getBookListView and any other layout to getBookGridView. Both fill the cover through
 * bindShelfItem, which also records exposure events and reflects the edit mode and selection held
 * by the manager. The selection callbacks (selectFolderBooks, isSelectable, setSelected) change
 * that shared selection through the manager. They call notifyDataSetChanged only when something
 * actually changed, so the visible cells then rebind.
 */
package app.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookExposeEvent;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.book.BookHolder;
import app.shelf.BookShelfManager;
import app.shelf.BookShelfManager.ShelfEntry;
import app.bookshelf.listener.FolderSelectionCallback;
import app.bookshelf.listener.ShelfViewListener;
import app.util.BitmapUtil;
import app.cartoon.CartoonFloatMessages;

/**
 * BookShelf 书架Adapter
 * <p>
 * 书架布局:Grid、List
 */
public class BookShelfAdapter extends BaseGridAdapter implements FolderSelectionCallback, ItemSelector, ShelfViewListener {

    /**
     * The sentinel -100 never equals an adapter position, so no cell is hidden until
     * setHiddenPosition stores a real one. bindShelfItem compares it with each bound position.
     */
    public int hiddenPosition = -100;//需要隐藏的图片位置，即拖动项
    public int lastPosition = -1;//最后位置
    /**
     * Returned by getItemViewType for every position: 1 builds list rows, any other value builds
     * grid cells. Only the default of 2 enables the read-progress label in bindShelfItem.
     */
    public int itemViewType = 2;
    /**
     * Keyed by "bookName#bookId", so binding the same book again replaces its earlier event
     * instead of adding a second one.
     */
    public Map<String, BookExposeEvent> exposeEvents = new HashMap<String, BookExposeEvent>();
    public Context context;

    /**
     * The context is used to build every row and cell and is passed on to setCover when covers
     * load.
     */
    public BookShelfAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * 记录书籍曝光事件
     *
     * @param book     书籍
     * @param position 书籍所在位置，位置包含文件夹和书籍，即getCount()中索引之一
     */
    private void recordExposeEvent(BookHolder book, int position) {
        // A null book is ignored. For a book named "Dune" with id 7, the key is "Dune#7".
        // Rebinding it at another position overwrites the stored position. Folder books are
        // recorded with the folder's position.
        if (null != book) {
            BookExposeEvent bookExposeEvent = new BookExposeEvent();
            bookExposeEvent.mBookId = book.bookId;
            bookExposeEvent.mBookName = book.bookName;
            bookExposeEvent.mBookSrc = book.bookSource;
            bookExposeEvent.mPosition = position;
            final String exposeKey = book.bookName + "#" + book.bookId;
            exposeEvents.put(exposeKey, bookExposeEvent);
        }
    }

    /**
     * Reuses convertView only when it is already a BookImageView, clearing it with recycle()
     * before rebinding. New cells fill the width and are 172dp tall.
     */
    public View getBookGridView(int position, View convertView, ViewGroup parent) {
        BookImageView view = null;
        if (convertView != null && convertView instanceof BookImageView) {
            view = (BookImageView) convertView;
            view.recycle();
        } else {
            view = new BookImageView(context);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(172));
            view.setId(R.id.iv_item_view);
            view.setLayoutParams(lp);
        }

        // The cell is passed both as the container and as the image view, because a grid cell has
        // no row texts around it.
        return bindShelfItem(position, view, view);
    }

    /**
     * Builds or reuses a list row: a cover on the left, a vertical stack of name, chapter and
     * description texts, and two right-aligned icons. It installs a listener on the cover, binds
     * it through bindShelfItem, then adjusts the chapter line by entry type.
     */
    public View getBookListView(int position, View convertView, ViewGroup parent) {
        BookImageView coverView;
        ImageView selectView;
        ImageView serial_cover;
        RelativeLayout parentLayout;
        TextView aliseTV;
        TextView name;
        TextView chapterName;


        // A reused row's children are found by the ids set when the row was created below, so
        // those ids must stay the same in both branches.
        if (convertView != null && convertView instanceof RelativeLayout) {
            parentLayout = (RelativeLayout) convertView;
            coverView = (BookImageView) ((RelativeLayout) convertView).findViewById(R.id.iv_item_view_list);
            name = ((TextView) parentLayout.findViewById(R.id.id_tv_book_name));
            selectView = (ImageView) parentLayout.findViewById(R.id.id_iv_book_select);
            serial_cover = (ImageView) parentLayout.findViewById(R.id.id_iv_book_serial);
            aliseTV = ((TextView) parentLayout.findViewById(R.id.id_tv_desc));
            chapterName = ((TextView) parentLayout.findViewById(R.id.id_tv_chapter_name));
            // Clears the reused cover's previous content before it is bound to the new position.
            coverView.recycle();
        } else {
            parentLayout = new RelativeLayout(context);
            parentLayout.setId(R.id.id_book_shelf_list_item);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(88));
            parentLayout.setLayoutParams(params);

            coverView = new BookImageView(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dipToPixel2(76), RelativeLayout.LayoutParams.WRAP_CONTENT);
            coverView.setId(R.id.iv_item_view_list);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            coverView.setTranslationY(Util.dipToPixel2(9));
            coverView.setLayoutParams(lp);
            parentLayout.addView(coverView);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_item_view_list);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.leftMargin = Util.dipToPixel2(4);
            // The 60dp right margin keeps the text stack clear of the select and serial icons
            // drawn at the row's right edge.
            layoutParams.rightMargin = Util.dipToPixel2(60);
            parentLayout.addView(linearLayout, layoutParams);

            name = new TextView(context);
            name.setMaxLines(1);
            name.setTextColor(0xff181a22);
            name.setText("");
            name.setTextSize(16);
            name.setId(R.id.id_tv_book_name);
            linearLayout.addView(name);

            chapterName = new TextView(context);
            chapterName.setMaxLines(1);
            chapterName.setTextColor(0x59181a22);
            chapterName.setTextSize(12);
            chapterName.setId(R.id.id_tv_chapter_name);
            chapterName.setPadding(0, Util.dipToPixel2(4), 0, 0);
            linearLayout.addView(chapterName);

            aliseTV = new TextView(context);
            aliseTV.setMaxLines(1);
            aliseTV.setTextColor(0x59181a22);
            aliseTV.setTextSize(12);
            aliseTV.setId(R.id.id_tv_desc);
            aliseTV.setPadding(0, Util.dipToPixel2(4), 0, 0);
            linearLayout.addView(aliseTV);

            selectView = new ImageView(context);
            selectView.setId(R.id.id_iv_book_select);
            RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(Util.dipToPixel2(22),
                    Util.dipToPixel2(15));
            ps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ps.addRule(RelativeLayout.CENTER_VERTICAL);
            ps.rightMargin = Util.dipToPixel2(6);
            parentLayout.addView(selectView, ps);

            // The serial badge sits at the same right-edge spot as the select icon. Their
            // visibility decides which one shows.
            serial_cover = new ImageView(context);
            serial_cover.setId(R.id.id_iv_book_serial);
            serial_cover.setImageResource(R.drawable.cover_serial);
            RelativeLayout.LayoutParams psg = new RelativeLayout.LayoutParams(Util.dipToPixel2(22), RelativeLayout.LayoutParams.WRAP_CONTENT);
            psg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            psg.addRule(RelativeLayout.CENTER_VERTICAL);
            psg.rightMargin = Util.dipToPixel2(6);
            parentLayout.addView(serial_cover, psg);

        }
        parentLayout.setClickable(false);

        // The manager's entry for this position. A position with no entry or no folder info is
        // treated as empty.
        ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        FolderInfo pairInfo = (entry == null) ? null : entry.folderInfo;

        // On an empty position, the row with its cover hidden is returned before the listener and
        // row texts are set up.
        if (pairInfo == null) {
            coverView.setVisibility(View.INVISIBLE);
            return parentLayout;
        }

        // Reapplied on every bind, so a reused row gets the same 76dp-wide, vertically centred
        // cover as a newly built one.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dipToPixel2(76), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        coverView.setLayoutParams(lp);

        // Both start hidden on every bind. The book case below shows them again only when its
        // conditions hold, so a reused row never keeps a stale badge or chapter line.
        if (serial_cover != null) {
            serial_cover.setVisibility(View.GONE);
        }
        if (chapterName != null) {
            chapterName.setVisibility(View.GONE);
        }

        // Per the code's own comments, type 1 is a book, 2 a folder and 5 the "add more books"
        // tile.
        final int type = pairInfo.type;

        final ImageView selectIcon = selectView;
        final TextView nameText = name;
        final TextView descText = aliseTV;

        // Set before bindShelfItem runs, so any status or text callbacks the cover raises while it
        // is bound already reach this row. Each status (Normal, Edit, Selected) maps to hiding the
        // select icon or showing it with a particular drawable.
        coverView.setOnDataListener(new BookImageView.OnDataListener() {
            @Override
            public void onStatusChanged(BookImageView.ImageStatus status) {

                if (status == BookImageView.ImageStatus.Normal) {
                    if (selectIcon != null)
                        selectIcon.setVisibility(View.INVISIBLE);
                } else if (status == BookImageView.ImageStatus.Edit) {
                    if (selectIcon != null) {
                        selectIcon.setVisibility(View.VISIBLE);
                        selectIcon.setImageResource(R.drawable.bookshelf_edit_selected_list);
                    }
                } else if (status == BookImageView.ImageStatus.Selected) {
                    if (selectIcon != null) {
                        selectIcon.setVisibility(View.VISIBLE);
                        selectIcon.setImageResource(R.drawable.bookshelf_edit_unselected);
                    }
                }

            }

            @Override
            public boolean onTextChanged(CharSequence name, CharSequence countInfo) {
                // 文件夹
                if (type == 2) {
                    nameText.setText(name);
                    descText.setText(countInfo);
                }
                return true;
            }
        });

        // Fills the cover, and for books the name and description texts found by id, using the
        // same entry this method just read.
        bindShelfItem(position, parentLayout, coverView);

        // The chapter line is 12sp for books, folders and unknown types, and 16sp for the add-more
        // tile.
        switch (type) {
            default:
                if (chapterName != null)
                    chapterName.setTextSize(12);
                break;

            case 2:
                if (chapterName != null)
                    chapterName.setTextSize(12);
                break;

            case 5:
                // The add-more label appears only in the list layout in Normal shelf mode.
                // Otherwise the line is made INVISIBLE, so it still takes its space.
                if ((getItemViewType(position) == 1
                        && chapterName != null)
                        && app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
                    chapterName.setText("添加更多好书");
                    chapterName.setVisibility(View.VISIBLE);
                    chapterName.setTextSize(16);
                } else if (chapterName != null) {
                    chapterName.setVisibility(View.INVISIBLE);
                    chapterName.setTextSize(16);
                }
                break;

            case 1:
                if (chapterName != null)
                    chapterName.setTextSize(12);
                BookHolder book = entry.book;

                // In either edit mode, a bookType 13 book hides its cover. Otherwise the select
                // icon is chosen by whether the manager already holds the book's id, and a held
                // book's info is refreshed in the manager.
                if (book != null && (app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal || app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag)) {
                    if (book.bookType == 13) {
                        coverView.setVisibility(View.INVISIBLE);
                    } else if (app.bookshelf.BookShelfManager.getInstance().containsBook(book.id)) {
                        app.bookshelf.BookShelfManager.getInstance().updateBookInfo(book);
                        selectView.setImageResource(R.drawable.bookshelf_edit_unselected);
                    } else {
                        selectView.setImageResource(R.drawable.bookshelf_edit_selected);
                    }
                }
                if (book != null) {
                    // An empty cloudId leaves the chapter line hidden. For example, cloudId "120"
                    // with overStatus 0 shows "更新至 120", and with overStatus 1 shows "已完结 120".
                    if (chapterName != null && !TextUtils.isEmpty(book.cloudId)) {
                        chapterName.setText((book.overStatus == 1 ? "已完结 " : "更新至 ") + book.cloudId);
                        chapterName.setVisibility(View.VISIBLE);
                    }
                    // The new-chapter badge shows only outside edit modes, in Normal mode.
                    if (serial_cover != null && book.newChapter && app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal)
                        serial_cover.setVisibility(View.VISIBLE);
                }

        }

        // On API level 15 the first row's cover is invalidated explicitly so it redraws.
        if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
            coverView.invalidate();
        }

        return parentLayout;
    }

    /**
     * 绑定item布局位置对应的数据
     */
    private View bindShelfItem(int position, View convertView, BookImageView bookImageView) {

        // Reads the same entry as the callers. It makes the image view visible again if a previous
        // empty binding left it INVISIBLE, then fills it according to the entry type.
        ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        FolderInfo pairInfo = (entry == null) ? null : entry.folderInfo;

        // An empty position returns the hidden image view at once, before any of the book or
        // folder state below is touched.
        if (pairInfo == null) {
            bookImageView.setVisibility(View.INVISIBLE);
            return bookImageView;
        } else if (bookImageView.getVisibility() == View.INVISIBLE) {
            bookImageView.setVisibility(View.VISIBLE);
        }

        final int type = pairInfo.type;
        // Passes the adapter's layout to the view so it can draw in grid or list form.
        bookImageView.setItemViewType(getItemViewType(position));

        String bookName = "";
        // -1 means the view held no book before this bind. It is compared with the new first
        // book's id to avoid redundant cover refreshes.
        int oldFirstImageId = -1;

        //视图设置
        bookImageView.setFolderBackground(R.drawable.bookshelf__folder_item_view__background);//设置背景

        // 最后绑定的书籍，文件夹时为其中最后一本
        BookHolder book = null;
        switch (type) {
            // Falls through into case 1: bookName becomes "bookshelf_plus_cover", and case 1's
            // check then keeps it. A plain book gets "bookshelf_ebook_cover" instead. Both then
            // append "/" and the book's name.
            case 5:
                // 添加更多好书
                bookImageView.refreshCover();
                bookName = (bookName.equals("")) ? "bookshelf_plus_cover" : bookName;
            case 1:
                //书籍
                bookName = (bookName.equals("")) ? "bookshelf_ebook_cover" : bookName;

                // Read before clearBookViews removes the previous books from the view.
                if (bookImageView.getBookAt(0) != null) { // 获取更新之前第一个图片的第一张图书id
                    oldFirstImageId = bookImageView.getBookAt(0).bookId;
                }
                //读取数据
                bookImageView.clearBookViews();
                bookImageView.setFolder(false);

                book = entry.book;
                if (book != null) {
                      /*fill book view*/
                    bookName = bookName + "/" + book.bookName;

                    // A rebind of the same book id (say 42 again) skips refreshCover. A different
                    // book forces the cover to reload.
                    if (book.bookId != oldFirstImageId) {
                        bookImageView.refreshCover();
                    }
                    BookSHUtil.processBook(book);
                    bookImageView.addBook(book);

                    //记录曝光事件
                    recordExposeEvent(book, position);

                    // Only layout 2 with read progress enabled sets the name, plus mode and
                    // progress on the cover itself. Layout 1 writes into the row's texts instead.
                    // Any other layout sets neither.
                    if (getItemViewType(position) == 2) {
                        if (BookShelfManager.getInstance().isShowReadProgress()) {
                            if (type == 5) {
                                bookImageView.setName("添加更多好书");
                                bookImageView.setPlusMode(true);
                            } else {
                                bookImageView.setName(book.bookName);
                                bookImageView.setPlusMode(false);
                            }

                            // 只有大网格下面显示阅读进度
                            bookImageView.setReadPosition(book.syncToken);
                        }
                    } else {
                        if (convertView != null) {
                            TextView name = (TextView) convertView.findViewById(R.id.id_tv_book_name);
                            TextView descText = ((TextView) convertView.findViewById(R.id.id_tv_desc));
                            View select = convertView.findViewById(R.id.id_iv_book_select);
                            if (name != null) {
                                name.setText(book.bookName);
                            }
                            if (descText != null) {
                                // In the list layout a non-empty extraNote is preferred. Otherwise
                                // the syncToken text is shown.
                                if (getItemViewType(position) == 1 && !TextUtils.isEmpty(book.extraNote)) {
                                    descText.setText(book.extraNote);
                                } else {
                                    descText.setText(book.syncToken);
                                }

                                // The add-more tile in the list layout hides both the description
                                // and the select icon. Every other entry shows them.
                                if (getItemViewType(position) == 1 && type == 5) {
                                    descText.setVisibility(View.INVISIBLE);
                                    select.setVisibility(View.INVISIBLE);
                                } else {
                                    descText.setVisibility(View.VISIBLE);
                                    select.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    // In edit modes, bookType 13 books are hidden. Selected books refresh their
                    // info in the manager and get Selected status, and the rest get Edit. Leaving
                    // edit mode resets to Normal and shows type 13 books again.
                    if (app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                            || app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                        if (book.bookType == 13) {
                            bookImageView.setVisibility(View.INVISIBLE);
                        } else if (app.bookshelf.BookShelfManager.getInstance().containsBook(book.id)) {
                            app.bookshelf.BookShelfManager.getInstance().updateBookInfo(book);//更新本次选中
                            bookImageView.setmImageStatus(BookImageView.ImageStatus.Selected);
                        } else {
                            bookImageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                        }
                    } else {
                        bookImageView.setmImageStatus(BookImageView.ImageStatus.Normal);
                        if (book.bookType == 13) {
                            bookImageView.setVisibility(View.VISIBLE);
                        }
                    }

                    // For bookType 12, a stored cover path equal to the one derived from bookPath
                    // is replaced by an empty string before loading. Single books load into cover
                    // slot 10, while folders use slots 0 to 3.
                    String coverPath = PATH.getBookCoverPath(book.bookPath);
                    String processedCoverPath = ((book.bookType == 12 && coverPath.equals(book.coverPath)) ? "" : book.coverPath);
                    // The playing state is queried again on every bind and stored on the book, so
                    // the cover's voice indicator follows the voice task manager.
                    book.playingVoice = voice.VoiceTaskManager.getInstance().isPlaying(book.bookId, book.bookType);
                    bookImageView.setCover(context, 10, BitmapUtil.getCoverType(book.bookType), processedCoverPath, book.coverUpdated, false, book.newChapter, book.playingVoice);

                }

                break;
            // A folder shows up to four covers, its name and its selection count.
            case 2://文件夹
                bookName = "bookshelf_folder_cover";
                if (bookImageView.getBookAt(0) != null) { // 获取更新之前第一个图片的第一张图书id
                    oldFirstImageId = bookImageView.getBookAt(0).bookId;
                }

                //读取数据
                bookImageView.clearBookViews();
                bookImageView.setFolder(true);

                bookImageView.setFolderName(pairInfo.folderName);
                // Registers this adapter as the folder's select-all listener, which leads to
                // selectFolderBooks with the folder name.
                bookImageView.setOnFolderSelectAllListener(this);
                FolderDrawable folderDrawable = new FolderDrawable();
                folderDrawable.setText(pairInfo.folderName);
                bookImageView.setmClassfyNameDrawable(folderDrawable);

                if (app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                        || app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                    bookImageView.setmImageStatus(BookImageView.ImageStatus.Edit);
                } else {
                    bookImageView.setmImageStatus(BookImageView.ImageStatus.Normal);
                }
                // A folder with no book list is treated as empty: count 0, no covers, selection
                // count 0.
                CopyOnWriteArrayList<BookHolder> currentDisplayBookItems = BookShelfManager.getInstance().getFolderBooks(pairInfo.folderName);
                int currenrtDisplayBookCount = currentDisplayBookItems == null ? 0 : currentDisplayBookItems.size();
                bookImageView.setBookInFoldCount(currenrtDisplayBookCount);

                // Becomes false when any of the first four books has the id the view showed first
                // before. For example, if old first id 5 is now second, no refresh happens.
                boolean needRefreshFolder = true;
                int selectedCount = 0;
                for (int i = 0; i < currenrtDisplayBookCount; i++) {
                    BookHolder bItem = currentDisplayBookItems.get(i);
                    // Assigned before the null check, so after the loop book is the folder's last
                    // list element, possibly null. That decides the visibility step after the
                    // switch.
                    book = bItem;
                    if (bItem == null)
                        continue;
                    //记录曝光事件
                    recordExposeEvent(bItem, position);
                    Long id = bItem.id;
                    if (app.bookshelf.BookShelfManager.getInstance().containsBook(id)) {
                        app.bookshelf.BookShelfManager.getInstance().updateBookInfo(bItem);//更新本次选中
                        // Counts selected books across the whole folder, not just the four with
                        // covers.
                        selectedCount++;
                    }

                    // Only indices 0 to 3 get covers, each in the slot equal to its index. The
                    // processed cover path is written back onto the book holder itself.
                    if (i <= 3) {
                        //前四张
                        String coverPath = PATH.getBookCoverPath(bItem.bookPath);
                        String processedCoverPath = ((bItem.bookType == 12 && coverPath.equals(bItem.coverPath)) ? "" : bItem.coverPath);
                        bItem.coverPath = processedCoverPath;

                        needRefreshFolder = (oldFirstImageId == bItem.bookId) ? false : needRefreshFolder;
                        BookSHUtil.processBook(bItem);
                        bookImageView.addBook(bItem);
                        switch (i) {
                            case 0:
                                bookImageView.setCover(context, 0, BitmapUtil.getCoverType(bItem.bookType), bItem.coverPath, bItem.coverUpdated, false, bItem.newChapter, bItem.playingVoice);
                                break;
                            case 1:
                                bookImageView.setCover(context, 1, BitmapUtil.getCoverType(bItem.bookType), bItem.coverPath, bItem.coverUpdated, false, bItem.newChapter, bItem.playingVoice);
                                break;
                            case 2:
                                bookImageView.setCover(context, 2, BitmapUtil.getCoverType(bItem.bookType), bItem.coverPath, bItem.coverUpdated, false, bItem.newChapter, bItem.playingVoice);
                                break;
                            case 3:
                                bookImageView.setCover(context, 3, BitmapUtil.getCoverType(bItem.bookType), bItem.coverPath, bItem.coverUpdated, false, bItem.newChapter, bItem.playingVoice);
                                break;
                        }

                    }
                }// end for (int i = 0; i < count; i++)
                if (needRefreshFolder) {
                    bookImageView.refreshCover();
                }
                // Lets the folder view show how many of its books are currently selected.
                bookImageView.setFolderSelectedBookCounts(selectedCount);
                break;
        }//end switch case

        // The accessibility description uses the bookName built above, such as
        // "bookshelf_folder_cover" for folders.
        Util.setContentDesc(bookImageView, bookName);

        // The dragged position (hiddenPosition) stays invisible while every other position is
        // shown. bookType 13 books and folders whose last element is null are left as set earlier.
        if (book != null && book.bookType != 13) {
            if (hiddenPosition == position) {
                bookImageView.setVisibility(View.INVISIBLE);
            } else {
                bookImageView.setVisibility(View.VISIBLE);
            }
        }

        // On API level 15 the first cell is invalidated to force it to redraw.
        if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
            //force refresh
            bookImageView.invalidate();
        }

        return bookImageView;
    }

    @Override
    public int getHiddenPosition() {
        return hiddenPosition;
    }

    @Override
    public boolean isSelected(int position) {
        ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        FolderInfo folderInfo = (entry == null) ? null : entry.folderInfo;
        boolean isSelected = false;
        if (folderInfo != null && (folderInfo.type == 1 || folderInfo.type == 3 || folderInfo.type == 2)) {
            isSelected = true;
        }
        return isSelected;
    }

    @Override
    public void selectFolderBooks(String folderName) {
        if (TextUtils.isEmpty(folderName))
            return;

        CopyOnWriteArrayList<BookHolder> currentDisplayBookItems = BookShelfManager.getInstance().getFolderBooks(folderName);
        int currenrtDisplayBookCount = currentDisplayBookItems == null ? 0 : currentDisplayBookItems.size();
        // 是否全选
        boolean isSelected = false;

        //选中未全部选中的则变为全选
        for (int i = 0; i < currenrtDisplayBookCount; i++) {
            BookHolder bookHolder = currentDisplayBookItems.get(i);
            if (bookHolder != null && !app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id)) {
                isSelected = true;
                break;
            }
        }

        boolean isUpdate = false;
        for (int i = 0; i < currenrtDisplayBookCount; i++) {
            BookHolder bItem = currentDisplayBookItems.get(i);
            if (bItem == null)
                continue;

            boolean isSelectedUpdated = false;
            if (isSelected) {
                isSelectedUpdated = app.bookshelf.BookShelfManager.getInstance().addBook(bItem);
            } else {
                isSelectedUpdated = app.bookshelf.BookShelfManager.getInstance().removeBook(bItem);
            }

            if (isSelectedUpdated) {
                isUpdate = true;
            }
        }

        if (isUpdate) {
            if (isSelected) {
                // The "choose_file" tracking event fires only when the toggle actually selected
                // books, not when it cleared them.
                CartoonFloatMessages.track("choose_file", "", "", "", "", "edit");
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getSelectedCount() {
        return getCount();
    }

    @Override
    public void setHiddenPosition(int position) {
        hiddenPosition = position;
    }

    @Override
    public boolean isSelectable(int position) {
        ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        if (entry != null) {
            if (BookShelfManager.isFolderEntry(entry)) {
                CopyOnWriteArrayList<BookHolder> currentDisplayBookItems = BookShelfManager.getInstance().getFolderBooks(entry.folderInfo.folderName);
                int currenrtDisplayBookCount = currentDisplayBookItems == null ? 0 : currentDisplayBookItems.size();
                for (int i = 0; i < currenrtDisplayBookCount; i++) {
                    BookHolder bookHolder = currentDisplayBookItems.get(i);
                    if (bookHolder != null && !app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id)) {
                        return false;
                    }
                }
                return true;
            } else {
                BookHolder bookHolder = entry.book;
                if (bookHolder != null) {
                    return app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id);
                }
            }
        }

        return false;
    }

    @Override
    public void setSelected(int position, boolean isSelected) {

        ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        if (entry != null) {
            boolean isUpdate = false;
            if (BookShelfManager.isFolderEntry(entry)) {
                CopyOnWriteArrayList<BookHolder> currentDisplayBookItems = BookShelfManager.getInstance().getFolderBooks(entry.folderInfo.folderName);
                int currenrtDisplayBookCount = currentDisplayBookItems == null ? 0 : currentDisplayBookItems.size();


                for (int i = 0; i < currenrtDisplayBookCount; i++) {
                    BookHolder bItem = currentDisplayBookItems.get(i);
                    if (bItem == null)
                        continue;

                    boolean isSelectedUpdated = false;
                    if (isSelected) {
                        isSelectedUpdated = app.bookshelf.BookShelfManager.getInstance().addBook(bItem);
                    } else {
                        isSelectedUpdated = app.bookshelf.BookShelfManager.getInstance().removeBook(bItem);
                    }

                    if (isSelectedUpdated) {
                        isUpdate = true;
                    }
                }
            } else {
                BookHolder book = entry.book;
                if (isSelected) {
                    isUpdate = app.bookshelf.BookShelfManager.getInstance().addBook(book);

                } else {
                    isUpdate = app.bookshelf.BookShelfManager.getInstance().removeBook(book);
                }
            }

            if (isUpdate) {
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect this adapter's
     * record.
     */
    public Map<String, BookExposeEvent> getExposeEvents() {
        return this.exposeEvents;
    }

    /**
     * The same layout then applies to every position. Views show it only once they are rebound.
     */
    public void setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    @Override
    public int getCount() {
        int count = BookShelfManager.getInstance().getEntryCount();
        if (count == 0)
            count = 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewType;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View destView = null;
        if (getItemViewType(position) == 1) {
            destView = getBookListView(position, convertView, parent);
        } else {
            return getBookGridView(position, convertView, parent);
        }
        return destView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
