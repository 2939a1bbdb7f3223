/*
 * Handles taps on album items. A tap on a RelativeLayout tagged with an Album shows a progress
 * dialog and records the album's position in IdeaRequest. What happens next depends on the album's
 * image type: type 0 loads the album's images and sends them to the current handler as message
 * 10010, and type 1 sends the album itself through APP as message 8102. The static viewMode is
 * shared with the adapters, which set it in their constructors and read it to size items.
 */
package app.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener {
    /**
     * 0 selects list sizing and any other value selects grid sizing in
     * AlbumListAdapter.getItemWidth and getItemHeight.
     */
    public static int viewMode;
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper progressDialog;
    public ItemImageSetter imageSetter;


    public void setViewMode(int mode) {
        viewMode = mode;
    }


    public void setImageSetter(ItemImageSetter imageSetter) {
        this.imageSetter = imageSetter;
    }

    @Override
    public void onClick(View v) {
        // Taps on other view types, or on containers whose tag is not an Album, are ignored before
        // any dialog is built.
        if (!(v instanceof RelativeLayout)) return;
        if (!(v.getTag() instanceof Album)) return;

        RelativeLayout rl = (RelativeLayout) v;

        progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
        progressDialog.buildDialog("", false, null);
        if (IdeaRequest.showDealingTip)
            progressDialog.show(APP.getString(R.string.dealing_tip));

        final Album album = (Album) rl.getTag();
        // AlbumListAdapter writes mPosition during binding, so here it matches the list row that
        // was tapped.
        IdeaRequest.selectedAlbumPosition = album.mPosition;
        switch (album.mImageType) {
            case 0:
                // load the album's images off the click and hand them to the current handler
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Album> slist = IdeaRequest.loadAlbumImages(album.mAlbumId, APP.getCurrActivity());
                        Message msg = APP.getCurrHandler().obtainMessage();
                        msg.what = 10010;
                        msg.obj = slist;
                        APP.getCurrHandler().sendMessage(msg);
                    }
                });
                break;
            case 1:
                // Any image type other than 0 or 1 falls through both cases and sends nothing.
                Message msg = new Message();
                msg.what = 8102;
                msg.obj = album;
                APP.sendMessage(msg);
                break;

        }
    }


    /**
     * Callback shape for filling an item's ImageView from its Album and position.
     */
    public interface ItemImageSetter {
        void setImage(ImageView imageView, int position, Album data);
    }
}
