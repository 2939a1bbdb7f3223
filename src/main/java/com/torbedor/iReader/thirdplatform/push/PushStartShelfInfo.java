package com.torbedor.iReader.thirdplatform.push;

import java.util.ArrayList;

import push2.PushBookInfo;

/**
 * A push to the shelf: its type (2 software update, 3 book updates, 4 books to add, ...), whether to
 * download the books at once (mAuto 1), and the books.
 */
public class PushStartShelfInfo {
    public int mAuto;
    public int mType;
    public ArrayList<PushBookInfo> mPushBookInfos;
}
