/*
 * Callback that receives one integer progress value on each update.
 */
package app.ad.dialog;

public interface ProgressListener {
	void onProgress(final int progress);
}
