package app.share;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqBook;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import launch.BookOpener;

import cartoon.CartoonUtil;

import app.util.BitmapUtil;
import common.StringUtil;

import org.json.JSONObject;

/**
 * Builds a book share request from a book item and hands it to the share platform, with this
 * object as the status callback. shareBook turns away books that can't be shared, picks a cover
 * image, records a share behaviour event and then opens sharing with no preset platform.
 * onShareDone is an empty hook that WebShare fills in.
 */
public class BookShare extends ShareStatus
{
    public void shareBook(BookItem data, Activity activity, String pos)
    {
        if (data == null)
            return;
        // Stored on the inherited status object before any check, so they are set even when the
        // share is refused below.
        bookName = data.mName;
        bookId = data.mBookID;
        int type = data.mType;
        boolean chargeState = false;
        // Type 5 needs a nonzero book ID; the other accepted types are the seven in the else-if
        // test, and any other type gets the local-book toast and stops.
        if (type == 5)
        {
            if (data.mBookID == 0)
            {
                APP.showToast(R.string.share_local_book_tips);
                return;
            }
            // chargeState marks a type 5 book whose download size is valid and whose download
            // status is 0; only then may the read-position cover be used.
            if (CartoonUtil.isDownloadSizeValid(data.mDownTotalSize) && data.mDownStatus == 0)
            {
                chargeState = true;
            }
        }
        else if (type != 24 &&
                type != 8 &&
                type != 9 &&
                type != 10 &&
                type != 26 &&
                type != 27 &&
                type != 28)
        {
            APP.showToast(R.string.share_local_book_tips);
            return;
        }
        String nameNoQuotation = PATH.getBookNameNoQuotation(data.mName);
        String shareTitle = String.format(ShareUtil.getDefault(), nameNoQuotation);
        String imageURL = data.mCoverPath;
        // Books with an ID use the read-position cover when chargeState holds and that file
        // exists, otherwise the cover stored for the book file.
        if (data.mBookID != 0)
        {
            imageURL = CartoonUtil.getCoverPath(data.mReadPosition);
            if (!chargeState || !FILE.isExist(imageURL))
            {
                imageURL = PATH.getBookCoverPath(data.mFile);
            }
        }
        else
        {
            if (!StringUtil.isEmpty(imageURL) && imageURL.endsWith(".bmp"))
                imageURL = ShareUtil.getDefaultCoverPath();
            // Local covers above 2 * 250 * 1024 = 512000 bytes, such as a 600 KB image, are scaled
            // to the default cover's size and saved in the cache under the MD5 of the path, and
            // that copy is shared instead.
            if (FILE.isExist(imageURL) && FILE.getSize(imageURL) > (2 * 250 * 1024))
            {
                String imageTargetPath = PATH.getCacheDir() + MD5.md5(imageURL);
                Bitmap defBmap = VolleyLoader.getInstance().get(activity, R.drawable.cover_default_new);
                Bitmap bmpTemp = VolleyLoader.getInstance().get(imageURL, defBmap.getWidth(), defBmap.getHeight());
                BitmapUtil.saveBitmap(bmpTemp, imageTargetPath);
                imageURL = imageTargetPath;

            }

        }

        // Any exception while building or sending the request is swallowed, so a failure ends the
        // share silently.
        try
        {
            MessageReqBook messageReqBook = new MessageReqBook(nameNoQuotation, shareTitle, shareTitle, pos, ShareUtil.getTypeBook(), BookOpener.getBookUrl(data.mBookID), imageURL, data.mFile);
            messageReqBook.mAuthor = data.mAuthor;
            messageReqBook.mBookName = data.mName;
            messageReqBook.mBookId = data.mBookID;
            JSONObject js = new JSONObject();
            js.put("id", String.valueOf(data.mBookID));
            messageReqBook.add(js.toString());
            js = new JSONObject();
            js.put("pos", pos);
            // For type 5 the resource fields are reloaded from the catalog row first; a failed
            // lookup is ignored, the item keeps its old values, and the cursor is closed either
            // way.
            if (data.mType == 5)
            {
                Cursor c = null;
                try
                {
                    c = DBAdapter.getInstance().queryCatalogItemById(data.mID);
                    if (c.moveToFirst())
                    {
                        data.mResourceType = c.getInt(c.getColumnIndex("resource_type"));
                        data.mResourceName = c.getString(c.getColumnIndex("resource_name"));
                        data.mResourceId = c.getInt(c.getColumnIndex("resource_id"));
                        data.mResourceVersion = c.getInt(c.getColumnIndex("resource_version"));
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    Util.close(c);
                }
            }
            // The event id is the resource ID for resource type 1 and the book ID otherwise.
            if (data.mResourceType == 1)
            {
                js.put("id", String.valueOf(data.mResourceId));
            }
            else
                js.put("id", String.valueOf(data.mBookID));
            BEvent.event("share", js.toString());

            // When the image is neither a local file nor a network address, the default cover is
            // sent instead.
            if (!messageReqBook.isLocal() && !messageReqBook.isNet())
            {
                messageReqBook.mImageURL = ShareUtil.getDefaultCoverPath();
            }

            Share.getInstance().onShare(activity, ShareEnum.NONE, messageReqBook, this, shareExtra);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onShareStatus(MessageReq t, int state, String msg)
    {
        super.onShareStatus(t, state, msg);

    }

    /**
     * Does nothing here; WebShare overrides it to report results to its page.
     */
    public void onShareDone(MessageReq t, int state, String msg)
    {

    }
}
