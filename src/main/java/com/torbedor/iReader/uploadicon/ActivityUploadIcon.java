/*
 * Stacks the album list and a 4-column picture grid in one frame and shows only one of them at a
 * time. showAlbums fills the list, message 10010 fills the grid with one album's pictures, and
 * back returns from the grid to the list. Message 8102 copies the picked picture's file to the
 * user's head picture path and ends with RESULT_OK, or shows a toast and stays open when the copy
 * fails.
 */
package com.torbedor.iReader.uploadicon;

import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import app.uploadicon.AlbumClickListener;
import app.uploadicon.AlbumGridAdapter;
import app.uploadicon.AlbumListAdapter;
import app.uploadicon.IdeaRequest;

/**
 * Picks the user's head picture: the picture folders on the device (AlbumListAdapter); a tap on
 * one shows its pictures (message 10010, AlbumGridAdapter); a tap on a picture (message 8102)
 * keeps it as the head picture and closes. No upload address is known, so the picture stays on
 * the device.
 */
public class ActivityUploadIcon extends ActivityBase {
    public static final int MSG_ALBUM_IMAGES = 10010;
    public static final int MSG_IMAGE_PICKED = 8102;
    public ListView albumList;
    public GridView imageGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.color.page_background);
        albumList = new ListView(this);
        albumList.setId(R.id.upload_icon_albums);
        imageGrid = new GridView(this);
        imageGrid.setId(R.id.upload_icon_images);
        imageGrid.setNumColumns(4);
        root.addView(albumList);
        root.addView(imageGrid);
        setContentView(root);
        showAlbums();
    }

    public void showAlbums() {
        imageGrid.setVisibility(android.view.View.GONE);
        albumList.setVisibility(android.view.View.VISIBLE);
        // The albums load anew on each call, so going back from the grid also refreshes the list.
        albumList.setAdapter(new AlbumListAdapter(this, IdeaRequest.loadAlbums(this)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ALBUM_IMAGES:
                dismissTip();
                albumList.setVisibility(android.view.View.GONE);
                imageGrid.setVisibility(android.view.View.VISIBLE);
                // msg.obj must be the album's pictures as an ArrayList of Album, and the grid gets
                // a fresh adapter each time.
                imageGrid.setAdapter(new AlbumGridAdapter(this, (ArrayList<Album>) msg.obj, imageGrid));
                return true;
            case MSG_IMAGE_PICKED:
                dismissTip();
                // For a picture, mCoverUrl is its path on the device, and it is opened here as a
                // file.
                Album image = (Album) msg.obj;
                String head = PATH.getUsrHeadPicPath(Account.getInstance().getUserId());
                long copied;
                try {
                    copied = FILE.copy(new java.io.FileInputStream(image.mCoverUrl), head);
                } catch (java.io.IOException e) {
                    // A failed open or copy counts as -1, which leads to the toast below.
                    copied = -1;
                }
                if (copied >= 0) {
                    // Only after a successful copy: the shared image loader gets onLowMemory, the
                    // caller gets RESULT_OK and the activity finishes.
                    VolleyLoader.getInstance().getImageLoader().onLowMemory();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    APP.showToast(R.string.upload_icon_failed);
                }
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    private void dismissTip() {
        // The dialog is a static of AlbumClickListener and may be null when no tip was made.
        if (AlbumClickListener.progressDialog != null) {
            AlbumClickListener.progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // From the grid, back returns to the album list; only from the list does it close the
        // activity.
        if (imageGrid.getVisibility() == android.view.View.VISIBLE) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }
}
