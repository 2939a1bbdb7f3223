package com.torbedor.iReader.core.download.logic;

/** The batch downloads' manager; a batch reports to its callback. */
public class BatchDownloaderManager {
    /** Hears one batch. */
    public interface BatchCallback {
    }
}
