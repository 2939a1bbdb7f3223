/*
 * Opens a StreamConnection for one chunk of a download, given its index, URL and request headers.
 */
package app.network.download;

import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.List;

/**
 * 抽象思路，定位就是为下载连接创造一个connector
 */
public interface DownloadConnector {
	StreamConnection downloadWithConnection(int chunkIndex, String url, List<c> headers) throws IOException;
}
