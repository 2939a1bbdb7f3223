package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a handwritten notebook: its name and number, its size and background, its pictures
 * (the base one that fills the page, those placed on it, one over all) and the image made of it.
 */
public class NotePage implements Parcelable {
    public String mPageName;
    public int mPageNum;
    public int width;
    public int height;
    public int backgroundColor;
    public String pageFile;
    public List<PicInfo> pics = new ArrayList<>();
    public PicInfo basePic;
    public PicInfo overlayPic;
    public PicInfo imageData;

    /** A picture: its file, its md5 (the book's resource key), its turn in degrees and its place. */
    public static class PicInfo {
        public String resName;
        public String md5;
        public int picOri;
        public float left;
        public float top;
        public float right;
        public float bottom;
        public Bitmap bitmap;
    }

    public NotePage() {
    }

    protected NotePage(Parcel in) {
        mPageName = in.readString();
        mPageNum = in.readInt();
        width = in.readInt();
        height = in.readInt();
        backgroundColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPageName);
        dest.writeInt(mPageNum);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(backgroundColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotePage> CREATOR = new Creator<NotePage>() {
        @Override
        public NotePage createFromParcel(Parcel in) {
            return new NotePage(in);
        }

        @Override
        public NotePage[] newArray(int size) {
            return new NotePage[size];
        }
    };

    /** A picture without a place fills the page. */
    public static void computePicRect(int pageWidth, int pageHeight, PicInfo info, int rotation) {
        if (info.right <= info.left || info.bottom <= info.top) {
            info.left = 0;
            info.top = 0;
            info.right = pageWidth;
            info.bottom = pageHeight;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setPageFile(String pageFile) {
        this.pageFile = pageFile;
    }

    public List<PicInfo> getPics() {
        return pics;
    }

    public PicInfo getBasePic() {
        return basePic;
    }

    public void setBasePic(PicInfo basePic) {
        this.basePic = basePic;
    }

    public PicInfo getOverlayPic() {
        return overlayPic;
    }

    public PicInfo getImageData() {
        return imageData;
    }

    public void setImageData(PicInfo imageData) {
        this.imageData = imageData;
    }
}
