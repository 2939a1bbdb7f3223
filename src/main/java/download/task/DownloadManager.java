/*
 * Keeps one process-wide registry of download entries in a LinkedHashMap keyed by each entry's
 * key, in insertion order. Every map access runs in a synchronized method, and adding an entry
 * with an existing key replaces the old one.
 */
package download.task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadManager {

    public Map<String, DownloadEntry> entries;
    public static volatile DownloadManager instance;

    /**
     * Double-checked locking; the volatile field makes the constructed manager visible to other
     * threads.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public DownloadManager() {
        initEntries();
    }

    private void initEntries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
        }
    }

    public synchronized void addTask(DownloadEntry entry) {
        entries.put(entry.getKey(), entry);
    }

    public synchronized DownloadEntry getTask(String url) {
        return entries.get(url);
    }

    public synchronized void releaseTask(String url) {

    }

    public synchronized void removeTask(String url) {
        entries.remove(url);
    }
}
