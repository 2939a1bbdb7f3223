/*
 * Shows albums as list rows, each with a cover, a name and an image count. The root storage
 * folder's album is shown under a localized label instead of its folder name. Binding writes each
 * row's index into the album's mPosition, which AlbumClickListener later records. The class also
 * holds the static sizing helpers used by both album adapters, which switch on
 * AlbumClickListener.viewMode. The constructor sets that mode to 0 and derives the root folder
 * name.
 */
package app.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

import util.StoragePaths;
import app.util.BitmapUtil;

public class AlbumListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;
    public ArrayList<Album> albums;
    public Bitmap defaultCover;

    /**
     * Static, set on each construction, and compared with album names in bindTexts.
     */
    public static String ablumRootName;

    public AlbumListAdapter(Context context, ArrayList<Album> albumslist) {
        this.context = context;
        this.albums = albumslist;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultCover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
        AlbumClickListener.viewMode = 0;

        String rootPath = StoragePaths.getRootPath();
        // Takes the last path segment, so a path ending in /books yields books; a path with no
        // slash is kept whole because lastIndexOf returns -1.
        ablumRootName = rootPath.substring(rootPath.lastIndexOf('/') + 1, rootPath.length());
    }

    /**
     * Mode 0 gives a quarter of the display width plus 5, for example 1080 / 4 + 5 = 275 px; grid
     * mode gives 1080 * 6 / 26 = 249 px.
     */
    public static int getItemHeight() {
        if (AlbumClickListener.viewMode == 0) {
            return DeviceInfor.DisplayWidth() / 4 + 5;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }
    }

    /**
     * Width and height come from the current mode, and the item is centred horizontally in its
     * RelativeLayout parent.
     */
    public static RelativeLayout.LayoutParams createItemLayoutParams() {
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(getItemWidth(), getItemHeight());
        mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return mLayoutParams;
    }

    /**
     * Mode 0 splits the display width, less 20 dip converted by Util.dipToPixel, into two columns;
     * if that conversion gives 60 px on a 1080 px screen, the result is (1080 - 60) / 2 = 510.
     */
    public static int getItemWidth() {
        if (AlbumClickListener.viewMode == 0) {
            return (DeviceInfor.DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }

    }


    /**
     * Same tag-then-check scheme as the grid adapter, so that stale replies on recycled rows are
     * dropped.
     */
    private void loadCover(final AlbumViewHolder holder, Album album) {
        holder.cover.setTag(R.id.bitmap_str_key, album.mCoverUrl);
        holder.cover.setImageBitmap(null);
        VolleyLoader.getInstance().get(album.mCoverUrl, null, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {
                        if (response != null && holder.cover != null && (!BitmapUtil.isInvalid(response.mBitmap)) && response.getRequestUrl() != null && response.getRequestUrl().equals(holder.cover.getTag(R.id.bitmap_str_key))) {
                            holder.cover.setImageBitmap(response.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {
                    }
                }, 160
                , 120);

    }


    @SuppressLint("SetTextI18n")
    private void bindTexts(AlbumViewHolder holder, Album album) {
        // The album whose name equals the root folder name gets the root-directory string in place
        // of its name.
        holder.title.setText(album.mAlbumName.equals(ablumRootName) ? APP.getString(R.string.upload_icon_album_rootdirectory) : album.mAlbumName);
        // The count is joined directly to a localized suffix string, hence the lint suppression.
        holder.countText.setText(album.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void bindItem(AlbumViewHolder holder, Album album, int index) {
        // Stored on the album so the click listener can copy it to
        // IdeaRequest.selectedAlbumPosition.
        album.mPosition = index;
        holder.container.setTag(album);
        holder.container.setOnClickListener(new AlbumClickListener());
        bindTexts(holder, album);
        loadCover(holder, album);
    }

    @Override
    public int getCount() {
        return albums != null ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        if (convertView == null) {
            holder = new AlbumViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.cover = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.upload_icon_item_text);
            holder.countText = (TextView) convertView.findViewById(R.id.upload_icon_item_text2);
            // The row is item width wide, fixed at inflation, and as high as its layout. Recycled
            // rows keep that width even if viewMode changes later.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getItemWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }
        bindItem(holder, albums.get(position), position);
        return convertView;
    }

    /**
     * Holds the row's views so recycled rows skip findViewById.
     */
    public static class AlbumViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView countText;
        public RelativeLayout container;

    }
}
