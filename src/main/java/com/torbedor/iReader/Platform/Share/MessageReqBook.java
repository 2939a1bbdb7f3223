package com.torbedor.iReader.Platform.Share;

/**
 * A shared book: the message with its author, name, id and file.
 */
public class MessageReqBook extends MessageReq {
    public String mAuthor;
    public String mBookName;
    public int mBookId;
    public String mFilePath;

    public MessageReqBook(String title, String content, String summary, String pos, int msgType, String linkURL, String imageURL, String filePath) {
        super(title, content, summary, pos, msgType, linkURL, imageURL);
        mFilePath = filePath;
    }
}
