/*
 * Holds the fee type, the head request and the chapter head as one serializable value, all filled
 * in by the constructor.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

import java.io.Serializable;

import cartoon.CartoonDownloadModel;

public class CartoonHeadResult implements Serializable {
    public int mFeeType;
    public CartoonPaintHead mHead;//章节信息
    public CartoonDownloadModel.HeadRequest mHeader;

    public CartoonHeadResult(int feeType, CartoonDownloadModel.HeadRequest header, CartoonPaintHead head) {
        mFeeType = feeType;
        mHead = head;
        mHeader = header;
    }
}
