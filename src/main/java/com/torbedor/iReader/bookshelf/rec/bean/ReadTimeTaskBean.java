package com.torbedor.iReader.bookshelf.rec.bean;

/**
 * A reading-time reward task: the coins it gives once the day's reading reaches progressTo
 * minutes, and whether they were given.
 */
public class ReadTimeTaskBean {
    public int amount;
    public int progressTo;
    public boolean isReWarded;
}
