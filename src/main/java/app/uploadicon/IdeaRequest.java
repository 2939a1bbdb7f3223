package app.uploadicon;

import android.app.Activity;

import com.torbedor.iReader.uploadicon.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import util.StoragePaths;

/**
 * Finds the pictures on the device's storage for the head-picture picker: the folders that hold
 * pictures (the albums) and the pictures of one folder.
 */
public class IdeaRequest {
    /** Whether a tap on an album shows the "dealing" tip while its pictures load. */
    public static boolean showDealingTip = true;
    /** The album row last tapped. */
    public static int selectedAlbumPosition;
    /** How deep below the storage root folders are looked through. */
    public static final int MAX_DEPTH = 4;

    /** The folders under the storage root that hold pictures, each with its count and first picture. */
    public static ArrayList<Album> loadAlbums(Activity activity) {
        ArrayList<Album> albums = new ArrayList<>();
        collect(new File(StoragePaths.getRootPath()), 0, albums);
        return albums;
    }

    private static void collect(File dir, int depth, ArrayList<Album> albums) {
        ArrayList<Album> images = loadAlbumImages(dir.getAbsolutePath(), null);
        if (!images.isEmpty()) {
            Album album = new Album();
            album.mAlbumId = dir.getAbsolutePath();
            album.mAlbumName = dir.getName();
            album.mCoverUrl = images.get(0).mCoverUrl;
            album.mNum = images.size();
            album.mImageType = 0;
            albums.add(album);
        }
        File[] children = dir.listFiles();
        if (children == null || depth >= MAX_DEPTH) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                collect(child, depth + 1, albums);
            }
        }
    }

    /** The pictures of the album (its folder), by name. */
    public static ArrayList<Album> loadAlbumImages(String albumId, Activity activity) {
        ArrayList<Album> images = new ArrayList<>();
        File[] files = albumId == null ? null : new File(albumId).listFiles();
        if (files == null) {
            return images;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".gif"))) {
                Album image = new Album();
                image.mAlbumId = albumId;
                image.mAlbumName = file.getName();
                image.mCoverUrl = file.getAbsolutePath();
                image.mNum = 1;
                image.mImageType = 1;
                image.mPosition = images.size();
                images.add(image);
            }
        }
        return images;
    }
}
