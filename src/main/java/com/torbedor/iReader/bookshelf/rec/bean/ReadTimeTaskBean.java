package com.torbedor.iReader.bookshelf.rec.bean;

/**
 * A reading-time reward task: read progressTo minutes to earn amount coins.
 */
public class ReadTimeTaskBean {
    public int amount;
    public int progressTo;
    public boolean isReWarded;
}
