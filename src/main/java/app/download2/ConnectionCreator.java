/*
 * Single-method contract that maps an int id and an l value to an int result.
 */
package app.download2;

import com.ss.android.socialbase.downloader.network.l;

public interface ConnectionCreator {
    int openConnection(int id, l input);
}
