/*
 * Holds the memory and disk cache sizes, their on/off switches and the cache directory. The short
 * constructor turns each switch on only when its size is nonzero. fromContext builds a default
 * from the process heap limit and the free space on the data partition.
 */
package image.loader;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 图片缓存配置，包含内存和磁盘cache
 */
public class CacheConfig {

    public File directory;

    public long diskSize;

    public int memorySize;

    public boolean memoryEnabled;

    public boolean diskEnabled;

    public CacheConfig(int memorySize, long diskSize, File directory) {
        // A size of 0 turns that cache off, so (0, 20 MB, dir) gives memory off and disk on.
        this(memorySize, diskSize, memorySize != 0, diskSize != 0, directory);
    }

    public static CacheConfig fromContext(Context context) {
        // The heap limit is narrowed to int before dividing by 16, so a 256 MB limit yields 16 MB.
        int memorySize = Long.valueOf(Runtime.getRuntime().maxMemory()).intValue() / 16;
        // Takes a sixteenth of free space but never less than 10 MB, so 80 MB free still gives 10
        // MB.
        long diskSize = Math.max(getAvailableDiskSpace() / 16, 10 * 1024 * 1024);
        File directory = new File(context.getFilesDir(), "image");
        return new CacheConfig(memorySize, diskSize, directory);
    }

    public static long getAvailableDiskSpace() {
        StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statfs.getBlockSize();
        long blocks = statfs.getAvailableBlocks();
        // Free bytes are the available blocks times the block size, multiplied as longs.
        return blocks * blockSize;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public int getMemorySize() {
        return memorySize;
    }

    public File getDirectory() {
        return directory;
    }

    public CacheConfig(int memorySize, long diskSize, boolean memoryEnabled, boolean diskEnabled, File directory) {
        this.diskSize = diskSize;
        this.memorySize = memorySize;
        this.memoryEnabled = memoryEnabled;
        this.diskEnabled = diskEnabled;
        this.directory = directory;

    }
}
