package com.torbedor.iReader.uploadicon;

/**
 * A picture folder (mImageType 0: its id is the folder, its cover the first picture, mNum the
 * pictures in it) or one picture of it (mImageType 1: the cover is the picture).
 */
public class Album {
    public String mAlbumId;
    public String mAlbumName;
    public String mCoverUrl;
    public int mNum;
    public int mImageType;
    public int mPosition;
}
