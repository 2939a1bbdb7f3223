package com.torbedor.iReader.online.ui.booklist.detail;

import java.util.ArrayList;

/**
 * A book list's detail: its settings and its rows.
 */
public class BeanDetail {
    public final BeanUpdate mBeanUpdate = new BeanUpdate();
    public ArrayList<AbsBeanDetail> mDetailBookList = new ArrayList<>();

    /** The list's editable settings, as the server takes them. */
    public static class BeanUpdate {
        public String mId;
        public String mName;
        public String mDescription;
        public String mIsPublic = "1";
        public String mCanAdd = "1";
    }
}
