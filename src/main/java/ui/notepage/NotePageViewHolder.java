/*
 * RecyclerView holder for one note page: bind frees the page that was shown before, sizes the
 * item, and asks the NoteContext to load the new page. loadCallback then shows the bitmap or the
 * failure layout. The page stored as the image view's tag links bind to the asynchronous callback,
 * and its page number is used to ignore results for pages the holder no longer shows.
 */
package ui.notepage;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import app.privetro.NoteContext;
import noteutil.BitmapHelper;
import notes.NotePageLoader;

public class NotePageViewHolder extends RecyclerView.ViewHolder {
    public NoteContext listener;
    public ZoomImageView image;
    public LinearLayoutGestureDetector failLayout;
    public MaterialProgressBar progressBar;

    public NotePageViewHolder(View itemView, NoteContext listener) {
        super(itemView);
        this.listener = listener;
        image = (ZoomImageView) itemView.findViewById(R.id.img);
        failLayout = (LinearLayoutGestureDetector) itemView.findViewById(R.id.fail_layout);
        progressBar = (MaterialProgressBar) itemView.findViewById(R.id.progress);
    }

    public void bind(NotePage page, int position) {
        // The tag holds the page from the previous bind; its page and bitmap are released before
        // reuse, so a recycled bitmap must not be drawn again.
        NotePage oldPage = (NotePage) image.getTag();
        if (oldPage != null) {
            // 回收之前的page
            listener.recyclePage(oldPage);
            // 回收之前的bitmap
            Bitmap bitmap = image.getImageBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            oldPage.setImageData(null);

        }
        image.setTag(null);
        image.setTag(page);

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // In fit-width mode the item keeps the page's aspect ratio at screen width; for example, a
        // 540×800 page on a 1080-wide screen gives zoom 2.0 and a 1080×1600 item.
        if (BitmapHelper.getDisplayMode() == BitmapHelper.MODE_FIT_WIDTH) {
            double zoom = ((double) DeviceInfor.DisplayWidth(APP.getAppContext()) / (double) page.getWidth());
            layoutParams.width = (int) (page.getWidth() * zoom);
            layoutParams.height = (int) (page.getHeight() * zoom);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        itemView.setLayoutParams(layoutParams);
        // The old image is cleared and the progress bar shown until loadCallback reports a result.
        image.setImageBitmap(null);
        progressBar.setVisibility(View.VISIBLE);

        listener.loadPage(page, loadCallback);

    }

    public NotePageLoader.PageLoadCallback loadCallback = new NotePageLoader.PageLoadCallback() {
        @Override
        public void onLoadResult(int id, NotePage page) {
            // 110202 is the id handled as a successful load; any other id shows the failure
            // layout.
            if (id == 110202) {
                NotePage imagePage = (NotePage) image.getTag();
                // The bitmap is set only if the result belongs to the page currently bound, which
                // drops late results from an earlier bind; the visibility changes below run either
                // way.
                if (imagePage.mPageNum == page.mPageNum) {
                    Bitmap bitmap = page.getImageData().bitmap;
                    image.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }
                image.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
            } else {
                NotePage imagePage = (NotePage) image.getTag();
                // A null page or a stale page number leaves the view unchanged.
                if (page != null && imagePage.mPageNum == page.mPageNum) {
                    image.setImageBitmap(null);
                    image.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };
}
