/*
 * Declares the callbacks a listener must supply on top of PluginRely.OnOrderListener: playback
 * start, pause, stop and resume, chapter changes and preparation, loading progress, order success,
 * failure and cancellation, error codes, fee requirement and success, and chapter downloads. Every
 * method is abstract, so a subclass implements all of them. checkPlayable is the only one that
 * returns a value, a boolean.
 */
package voice;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import voice.VoiceOrder;

public abstract class VoicePlayOrderListener implements PluginRely.OnOrderListener {

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onChapterChanged(ChapterBean chapterBean);

    public abstract void onChapterPrepared(ChapterBean chapterBean);

    public abstract boolean checkPlayable(int position, int pos, int what);

    public abstract void onLoadingProgress(int position, int duration);

    public abstract void onOrderSuccess(VoiceOrder order, ChapterBean chapterBean);

    public abstract void onOrderFailed(VoiceOrder order, ChapterBean chapterBean);

    public abstract void onOrderCancelled(VoiceOrder order, ChapterBean chapterBean);

    public abstract void onErrorCode(int errorCode);

    public abstract void onFeeRequired (ChapterBean chapterBean);

    public abstract void onFeeSuccess (ChapterBean chapterBean);

    public abstract void onChapterDownloaded (ChapterBean chapterBean);

}
