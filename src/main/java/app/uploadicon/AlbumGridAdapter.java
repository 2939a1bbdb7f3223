/*
 * Shows albums as cover images in a GridView. Each cell's container is tagged with its Album and
 * given an AlbumClickListener. Its cover is loaded through VolleyLoader and only accepted if the
 * cell still shows the same URL. Creating the adapter switches the shared viewMode to grid sizing,
 * so createItemLayoutParams yields square cells.
 */
package app.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

import app.util.BitmapUtil;

public class AlbumGridAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;
    public ArrayList<Album> albums;
    public Bitmap defaultCover;
    public GridView gv;

    public AlbumGridAdapter(Context context, ArrayList<Album> albumslist, GridView gv) {
        this.context = context;
        this.albums = albumslist;
        this.gv = gv;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With mode 1, width and height are both DisplayWidth * 6 / 26, for example 1080 * 6 / 26
        // = 249 px. Because the field is static, a later AlbumListAdapter resets it to 0.
        AlbumClickListener.viewMode = 1;
        defaultCover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
    }

    private void loadCover(final AlbumGridViewHolder holder, Album album) {

        final String url = album.mCoverUrl;

        // The URL is stored on the view before the request so that a late reply meant for a
        // recycled cell's earlier album can be recognised and dropped.
        holder.cover.setTag(R.id.bitmap_str_key, url);
        // Clears the previous album's image so that a reused cell shows nothing while loading.
        holder.cover.setImageBitmap(null);
        VolleyLoader.getInstance().get(album.mCoverUrl, null, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {
                        // The bitmap is applied only if it is valid and the reply's URL still
                        // equals the one tagged on this cover.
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

    private void bindItem(AlbumGridViewHolder holder, Album album) {
        holder.container.setTag(album);
        // A fresh listener is attached on every bind; it reads the album from the container's tag.
        holder.container.setOnClickListener(new AlbumClickListener());
        loadCover(holder, album);
    }

    @Override
    public int getCount() {
        // A null list counts as no items.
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
        AlbumGridViewHolder holder;
        if (convertView == null) {
            holder = new AlbumGridViewHolder();
            // New cells are inflated without attaching them to the parent, and their holder is
            // stored in the view tag for reuse.
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.cover = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);

            // Size is fixed when the cell is created, from the viewMode in effect at that time.
            holder.cover.setLayoutParams(AlbumListAdapter.createItemLayoutParams());
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);

            convertView.setTag(holder);
        } else {
            holder = (AlbumGridViewHolder) convertView.getTag();
        }
        // Recycled cells are rebound on every call.
        bindItem(holder, albums.get(position));
        return convertView;
    }

    /**
     * Only container and cover are filled in by this adapter.
     */
    public static class AlbumGridViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView countText;
        public RelativeLayout container;

    }
}
