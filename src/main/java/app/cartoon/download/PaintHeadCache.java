/*
 * Keeps, for each cartoon id, an insertion-ordered map from page index to a stored string, and
 * mirrors it to a per-user text file of "index###value" lines. loadFromFile fills the map through
 * putPage and skips pages whose image already exists. saveToFile rewrites the whole file from the
 * map, or deletes the file when the map is absent or empty. Changes made in memory, such as
 * putPage and removePage, reach the file only when save runs.
 */
package app.cartoon.download;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.StringUtil;

/**
 * 按漫画在内存中缓存页码与对应地址，并保存到 "icu_" 缓存文件中。
 *
 */
public class PaintHeadCache {
    public static PaintHeadCache instance = null;

    /**
     * Creates the shared instance on first use. The second check under the lock stops two threads
     * that both saw null from each creating one.
     */
    public static PaintHeadCache getInstance() {
        if (instance == null) {
            synchronized (PaintHeadCache.class) {
                if (instance != null)
                    return instance;
                instance = new PaintHeadCache();
            }
        }
        return instance;
    }

    /**
     * LinkedHashMap keeps pages in insertion order, which is the order saveToFile writes them in.
     */
    public ConcurrentHashMap<String, LinkedHashMap<Integer, String>> pages = new ConcurrentHashMap<String, LinkedHashMap<Integer, String>>();
    public final static String SEPARATOR = "###";

    /**
     * 保存。
     */
    public void save(String cartoon_id) {
        saveToFile(cartoon_id);
    }

    /**
     * 保存，如果页存在，什么也不做。
     */
    public void putPage(String cartoon_id, int pageIndex, String save_path) {
        // An empty path is ignored, and an index that already exists keeps its first value, so
        // later calls never overwrite it.
        if (StringUtil.isEmpty(save_path)) {
            return;
        }
        LinkedHashMap<Integer, String> _pages = null;
        if (!this.pages.containsKey(cartoon_id)) {
            _pages = new LinkedHashMap<Integer, String>();
            this.pages.put(cartoon_id, _pages);
        } else {
            _pages = this.pages.get(cartoon_id);
        }
        if (!_pages.containsKey(pageIndex)) {
            _pages.put(pageIndex, save_path);
        }
    }

    /**
     * 移除内存中的缓存并更新缓存文件。
     */
    public void remove(String cartoon_id) {
        // With the entry gone, saveToFile finds no items and deletes the cache file.
        pages.remove(cartoon_id);
        saveToFile(cartoon_id);
    }

    /**
     * Changes only memory; call save to persist the removal.
     */
    public void removePage(String cartoon_id, int pageIndex) {
        LinkedHashMap<Integer, String> _pages = null;
        if (this.pages.containsKey(cartoon_id)) {
            _pages = this.pages.get(cartoon_id);
        }
        if (_pages != null) {
            _pages.remove(pageIndex);
        }
    }

    public LinkedHashMap<Integer, String> getPageMap(String cartoon_id) {
        return pages.get(cartoon_id);
    }

    /**
     * @return "" if the cartoon is not cached
     */
    public String getPage(String cartoon_id, int pageIndex) {
        // If the cartoon is cached but the page is not, map.get returns null, not the empty
        // string.
        String path = "";
        if (pages.containsKey(cartoon_id)) {
            LinkedHashMap<Integer, String> map = pages.get(cartoon_id);
            path = map.get(pageIndex);
        }
        return path;
    }

    /**
     * 加载.
     */
    public void load(String cartoon_id) {
        loadFromFile(cartoon_id);
    }

    public void loadFromFile(String cartoon_id) {
        // Putting the user name in the file name keeps each account's cache separate.
        String fileName = PATH.getPaintHeadURLDir() + "icu_" + cartoon_id + "_" + Account.getInstance().getUserName();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (StringUtil.isEmpty(line)) {
                    continue;
                }
                String[] pairs = line.split(SEPARATOR);
                if (pairs.length == 2) {
                    int pageIndex = Integer.parseInt(pairs[0]);
                    String url = pairs[1];
                    String savePath = PATH.getPaintPath(cartoon_id, String.valueOf(pageIndex));
                    if (FILE.isExist(savePath)) {//如果图片已经存在了，就不要放了
                        continue;
                    }
                    putPage(cartoon_id, pageIndex, url);
                }
            }
        } catch (IOException e) {
        } finally {
            FILE.close(reader);
        }
    }

    public void saveToFile(String cartoon_id) {
        String dir = PATH.getPaintHeadURLDir();
        String fileName = dir + "icu_" + cartoon_id + "_" + Account.getInstance().getUserName();
        if (!FILE.isDirExist(dir)) {
            FILE.createDir(dir);
        }
        LinkedHashMap<Integer, String> items = pages.get(cartoon_id);
        // An absent or empty map leaves nothing to keep, so the old file is removed rather than
        // left empty.
        if (items == null || items.size() <= 0) {
            FILE.delete(fileName);
            return;
        }
        BufferedWriter writer = null;
        File f = new File(fileName);
        try {
            // FileWriter truncates the file, so each save replaces the previous contents entirely.
            writer = new BufferedWriter(new FileWriter(f));
            f.createNewFile();
            Iterator<Map.Entry<Integer, String>> it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> entry = it.next();
                Integer key = entry.getKey();
                String value = entry.getValue();
                writer.write(key + SEPARATOR + value);
                writer.newLine();
            }
        } catch (IOException e) {
            return;
        } finally {
            FILE.close(writer);
        }
    }
}
