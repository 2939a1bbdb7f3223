package com.ss.android.socialbase.downloader.model;

import java.util.ArrayList;
import java.util.List;

import app.worker.DownloadChunkRunnable;

/**
 * Stand-in for the outside downloader SDK's download chunk (its members keep the SDK's obfuscated
 * names): one byte range of a download, its current offset, its sub-chunks and the runnable that
 * is reading it.
 */
public class b {
    public int downloadId;
    public int index;
    public long startOffset;
    public long endOffset;
    public volatile long currentOffset;
    public long contentLength;
    public b host;
    public List<b> children;
    public volatile DownloadChunkRunnable runnable;
    public volatile boolean downloading;
    public volatile boolean connected;

    public b(int downloadId, int index, long startOffset, long endOffset) {
        this.downloadId = downloadId;
        this.index = index;
        this.startOffset = startOffset;
        this.currentOffset = startOffset;
        this.endOffset = endOffset;
        this.contentLength = endOffset < 0 ? -1 : endOffset - startOffset + 1;
    }

    /** Download id. */
    public int OooOo() {
        return downloadId;
    }

    /** Chunk index. */
    public int Oooo000() {
        return index;
    }

    /** Index of the chunk that holds this one (its own index for a top chunk). */
    public int OooOO0() {
        return host != null ? host.index : index;
    }

    public long OooOoOO() {
        return currentOffset;
    }

    /** Start of the range. */
    public long OooOoO0() {
        return startOffset;
    }

    /** Last byte of the range, -1 for the rest of the file. */
    public long OooOoo() {
        return endOffset;
    }

    public void OooOO0o(long offset) {
        currentOffset = offset;
    }

    /** Bytes of the range still to read, or of the whole range (-1 when open-ended). */
    public long OooOOO(boolean wholeRange) {
        if (endOffset < 0) {
            return -1;
        }
        return endOffset - (wholeRange ? startOffset : currentOffset) + 1;
    }

    /** Bytes of a sub-chunk's range. */
    public long OooOooO() {
        return contentLength;
    }

    /** True for a sub-chunk, whose offsets go to the chunk it reads for. */
    public boolean OooOOo0() {
        return host != null;
    }

    public b OooOOo() {
        return host;
    }

    /** Has sub-chunks. */
    public boolean OooOOoo() {
        return children != null && !children.isEmpty();
    }

    public List<b> OooOo00() {
        return children;
    }

    /** A top chunk, whose offset is saved by its own index. */
    public boolean OooOo0() {
        return host == null;
    }

    /** The range has been read to its end. */
    public boolean OooOo0O() {
        return endOffset >= 0 && currentOffset > endOffset;
    }

    /** Offset the range has reached: the end of a finished range. */
    public long OooOo0o() {
        return OooOo0O() ? endOffset + 1 : currentOffset;
    }

    public void OooO0o(DownloadChunkRunnable runnable) {
        this.runnable = runnable;
    }

    public void OooO(boolean downloading) {
        this.downloading = downloading;
    }

    public void OooOOO0(boolean connected) {
        this.connected = connected;
    }

    public void addChild(b child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.host = this;
        children.add(child);
    }
}
