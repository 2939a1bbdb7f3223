package adcache;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import ad.delivery.ActionUrl;
import ad.delivery.AdCandidate;
import ad.delivery.AdGroup;
import ad.delivery.AdPlacement;
import ad.delivery.AdPool;
import ad.delivery.ShowRecord;

import util.CacheFileHelper;
import util.FileUtils;

/**
 * The ad list and creatives on this device. start() reads the list fetched last time from its
 * cache file, then fetches it afresh in the background and loads the creatives of its enabled
 * groups, so a start shows what an earlier start fetched. The show counts are one ShowRecord, kept
 * in a file and saved after each count.
 */
public class AdCacheManager {
    public static final String LIST_FILE = "ad_list.json";
    public static final String RECORD_FILE = "ad_show_record.json";
    public static final int TIMEOUT_MILLIS = 15000;

    public static AdCacheManager instance;

    public volatile AdPool pool;
    public ShowRecord showRecord;

    public static synchronized AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    public void start() {
        pool = AdPool.fromJson(FileUtils.readString(file(LIST_FILE)));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, "ad-cache");
        thread.start();
    }

    /** The ad to show at the position, chosen among the placements available now. */
    public AdCandidate getCandidate(String id) {
        AdPool all = pool;
        if (all == null) {
            return null;
        }
        AdPool available = new AdPool();
        for (AdGroup group : all.groups) {
            AdPlacement placement = group.getPlacement(id);
            if (placement != null && placement.isAvailable()) {
                available.groups.add(group);
            }
        }
        return available.selectAd(id);
    }

    public synchronized ShowRecord getShowRecord() {
        if (showRecord == null) {
            final String path = file(RECORD_FILE);
            showRecord = new ShowRecord() {
                @Override
                public void increment(Date date, String id, String pos) {
                    super.increment(date, id, pos);
                    save(path);
                }
            };
            showRecord.records = ShowRecord.fromJson(path).records;
        }
        return showRecord;
    }

    public ShowRecord getCurrentEvent() {
        return getShowRecord();
    }

    /** Fetches the list into its cache file and loads the creatives that are not here yet. */
    public void refresh() {
        try {
            byte[] list = get(URL.URL_AD_LIST);
            AdPool fetched = AdPool.fromJson(new String(list, StandardCharsets.UTF_8));
            if (fetched == null) {
                LOG.E("ad", "no ad list");
                return;
            }
            FileUtils.writeBytes(list, file(LIST_FILE));
            pool = fetched;
            for (AdGroup group : fetched.getEnabledGroups()) {
                ActionUrl creative = group.getSplashAction();
                if (creative == null || creative.isValid()) {
                    continue;
                }
                File cached = CacheFileHelper.getCacheFile(creative.getUrl(), creative.getType());
                FileUtils.writeBytes(get(creative.getUrl()), cached.getAbsolutePath());
            }
        } catch (IOException e) {
            LOG.E("ad", "ad list not fetched: " + e);
        }
    }

    private static String file(String name) {
        return new File(new File(APP.getAppContext().getFilesDir(), CacheFileHelper.CACHE_DIR), name).getAbsolutePath();
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
