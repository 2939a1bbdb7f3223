/*
 * Plays a book's chapters as audio while highlighting the sentence being read, all driven on the
 * main thread. start() takes the shown chapter and plays it from the cache, or requests its audio
 * link; onSuccess downloads the audio and its timing, and onChapterReady parses the timing and
 * plays the chapter if it is the one waited for. During playback mTick polls the player's position
 * into the sentence queue, which calls onHighlight and, near its tail, onNeedMoreContent to
 * prefetch the next chapter. On completion playNext chains to the next chapter. stop() or the
 * sleep timer ends everything.
 */
package com.torbedor.iReader.read.Tws;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.engine.JNITwsJsonData;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.tws.audio.AudioSentence;
import app.tws.audio.ChapterRequest;
import app.tws.audio.DownloadQueue;
import app.tws.audio.LinkCallback;
import app.tws.audio.LinkRequestListener;
import callback.AlarmClockListener;
import callback.TwsListener;
import reader.tws.AlarmClockHelper;
import reader.tws.TwsChapterDataCallback;
import reader.tws.TwsSentence;
import reader.tws.TwsSentenceQueue;
import reader.tws.TwsUpdateTask;

/**
 * The reader's listen mode: asks for a chapter's audio link, downloads the audio and its timing,
 * has the layout core match the timing to the chapter's paragraphs, plays the audio and, a tick at a
 * time, highlights the sentence it reads; near the queue's tail it fetches the next chapter, which
 * plays when this one ends. The sleep timer's end stops it.
 */
public class TWSManager implements TwsListener, AlarmClockListener, LinkCallback {
    /**
     * Interval at which the player's position is polled, so a highlight can trail the audio by up
     * to 200 ms.
     */
    public static final int TICK_MILLIS = 200;

    /** What listen mode shows: the sentence read, the sleep timer's time left, an error, the end. */
    public interface Viewer {
        void onTwsHighlight(TwsSentence sentence);

        void onTwsStatus(String status);
    }

    public final LayoutCore mLayoutCore;
    public final int mBookId;
    public final Viewer mViewer;
    public final TwsSentenceQueue mQueue = new TwsSentenceQueue();
    public final DownloadQueue mDownloadQueue = new DownloadQueue();
    /**
     * Download and link results are re-posted to this main-looper handler, so the plain HashMaps
     * below are updated from the main thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Each chapter's timing and audio file, once both are downloaded. */
    public final Map<Integer, List<AudioSentence>> mTimings = new HashMap<>();
    public final Map<Integer, String> mAudioPaths = new HashMap<>();
    /**
     * Chapters already asked for; Set.add returning false lets requestChapter drop duplicates, and
     * onError removes a chapter so it can be asked for again.
     */
    public final Set<Integer> mRequested = new HashSet<>();
    public MediaPlayer mPlayer;
    /**
     * -1 means nothing is playing; updateTwsPosition ignores positions until play() sets a
     * chapter.
     */
    public int mPlayingChapter = -1;
    /** A chapter that is to play as soon as its files are in. */
    public int mWaitingChapter = -1;
    public boolean mPlaying;
    public TwsSentence mHighlighted;
    public String mError;

    /**
     * Reschedules itself only while mPlaying is set and a player exists, so stop() ends the loop
     * even when removeCallbacks misses a pending run.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlaying && mPlayer != null) {
                mHandler.post(new TwsUpdateTask(mPlayer.getCurrentPosition(), 0, false, TWSManager.this));
                mHandler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public TWSManager(LayoutCore layoutCore, int bookId, Viewer viewer) {
        mLayoutCore = layoutCore;
        mBookId = bookId;
        mViewer = viewer;
        // The queue's callbacks (onHighlight, onNeedMoreContent, onTwsFinish and the rest) are
        // delivered to this manager.
        mQueue.setListener(this);
    }

    /** Listens from the chapter that shows. */
    public void start() {
        mPlaying = true;
        mError = null;
        AlarmClockHelper.setListener(this);
        AlarmClockHelper.registerCallbackIfClocking();
        AlarmClockHelper.setState(AlarmClockHelper.STATE_PLAYING);
        // The callback lets the layout core pull the downloaded timing through loadChapterTwsData
        // when chapterSentences asks for the chapter.
        mLayoutCore.setTwsDataCallback(new TwsChapterDataCallback(this));
        mWaitingChapter = mLayoutCore.getChapterIndex();
        // Keeps only chapters whose files arrived, so requests cut short by an earlier stop()'s
        // cancelAll can be made again.
        mRequested.retainAll(mAudioPaths.keySet());
        if (mAudioPaths.containsKey(mWaitingChapter)) {
            play(mWaitingChapter);
        } else {
            requestChapter(mWaitingChapter);
        }
    }

    public void stop() {
        // Cleared first so onChapterReady calls that arrive after stopping return early instead of
        // starting playback.
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
        mDownloadQueue.cancelAll();
        if (mPlayer != null) {
            mPlayer.release();
            // Nulled so the next play() builds a fresh player with its completion listener.
            mPlayer = null;
        }
        mQueue.resetState();
        AlarmClockHelper.setState(AlarmClockHelper.STATE_STOPPED);
    }

    public void requestChapter(int chapterIndex) {
        // Rejects indexes outside the book and chapters already requested, e.g. a prefetch still
        // in flight.
        if (chapterIndex < 0 || chapterIndex >= mLayoutCore.getChapterCount() || !mRequested.add(chapterIndex)) {
            return;
        }
        // The server numbers chapters from 1, so index 2 is sent as chapter 3; needPlay is set
        // only for the chapter waiting to play.
        ChapterRequest request = new ChapterRequest.Builder().setBookId(String.valueOf(mBookId))
                .setBookChapterId(chapterIndex + 1).setDataType(1).setNeedPlay(chapterIndex == mWaitingChapter).build();
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new LinkRequestListener(this, request));
        channel.get(URL.appendURLParam(URL.URL_TWS_AUDIO_LINK + "?bid=" + mBookId + "&cid=" + (chapterIndex + 1)));
    }

    /** The audio and its timing (the same address with ".json") go to the listen cache. */
    @Override
    public void onSuccess(final ChapterRequest request, String downloadUrl) {
        // Converts the server's 1-based chapter id back to the reader's 0-based index.
        final int chapterIndex = request.bookChapterId - 1;
        // For book 12, chapter id 3 this gives tws/12_3.audio, and the timing goes to
        // tws/12_3.audio.json.
        final String audioPath = PATH.getCacheDir() + "tws/" + mBookId + "_" + request.bookChapterId + ".audio";
        final String timingPath = audioPath + ".json";
        Download.DownloadListener listener = new Download.DownloadListener() {
            // One listener serves both downloads, so this count reaches 2 only when the audio and
            // the timing have both finished.
            int finished;

            @Override
            public void onDownloadInfo(DOWNLOAD_INFO info) {
            }

            @Override
            public void onError(final String errMsg) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure of either file is reported through onError with code 3; that
                        // method posts once more before touching state.
                        TWSManager.this.onError(request, 3, errMsg);
                    }
                });
            }

            @Override
            public void onFinish() {
                if (++finished == 2) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onChapterReady(chapterIndex, audioPath, timingPath);
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPause() {
            }
        };
        mDownloadQueue.addUrlTask(downloadUrl, audioPath, listener);
        mDownloadQueue.addUrlTask(downloadUrl + ".json", timingPath, listener);
    }

    @Override
    public void onError(final ChapterRequest request, final int code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                LOG.E("TWS", "chapter " + request + ": " + code + " " + message);
                // Runs on the main thread; a failed prefetch only frees the chapter for a retry,
                // and the viewer hears about it only when that chapter was waiting to play.
                mError = message;
                mRequested.remove(request.bookChapterId - 1);
                if (request.bookChapterId - 1 == mWaitingChapter) {
                    mViewer.onTwsStatus(message);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void onChapterReady(int chapterIndex, String audioPath, String timingPath) {
        if (!mPlaying) {
            return;
        }
        // A timing file that fails to parse leaves no audio path, so the chapter is not treated as
        // ready, yet it stays in mRequested until the next start().
        try {
            mTimings.put(chapterIndex, JSON.parseArray(FILE.readPathContent(timingPath), AudioSentence.class));
        } catch (RuntimeException e) {
            mViewer.onTwsStatus(mError = String.valueOf(e));
            return;
        }
        // The audio path is the readiness marker checked by start() and playNext(), so it is
        // stored only after the timing.
        mAudioPaths.put(chapterIndex, audioPath);
        if (chapterIndex == mWaitingChapter) {
            play(chapterIndex);
        }
    }

    /** The chapter's sentences: the core joins its paragraphs to the timing that it asks us for. */
    public List<TwsSentence> chapterSentences(int chapterIndex) {
        List<TwsSentence> sentences = new ArrayList<>();
        // A null result from the core gives an empty list, and the queue then has no sentences to
        // highlight.
        List<JNITwsJsonData> data = mLayoutCore.loadChapterTws(chapterIndex);
        for (int i = 0; data != null && i < data.size(); i++) {
            JNITwsJsonData item = data.get(i);
            sentences.add(new TwsSentence(item, item.content, 0, chapterIndex, item.startTime, item.endTime, item.paraIndex));
        }
        return sentences;
    }

    /** What TwsChapterDataCallback hands the core: the chapter's downloaded timing. */
    public List<JNITwsJsonData> loadChapterTwsData(int chapterIndex) {
        // A chapter with no downloaded timing gives the core an empty list.
        List<AudioSentence> timing = mTimings.get(chapterIndex);
        List<JNITwsJsonData> data = new ArrayList<>();
        for (int i = 0; timing != null && i < timing.size(); i++) {
            data.add(new JNITwsJsonData(timing.get(i).paraIndex, timing.get(i).startTime, timing.get(i).endTime));
        }
        return data;
    }

    public void play(int chapterIndex) {
        // Clearing the wait means a chapter that arrives later is cached but does not interrupt
        // playback.
        mWaitingChapter = -1;
        mPlayingChapter = chapterIndex;
        mQueue.resetState();
        mQueue.addTasks(chapterSentences(chapterIndex));
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Pushes the full duration as the last position so the final sentence is
                        // reached before moving on.
                        updateTwsPosition(mp.getDuration(), 0, true);
                        playNext();
                    }
                });
            }
            // reset() returns the reused player to its idle state, which setDataSource requires.
            // prepare() runs synchronously.
            mPlayer.reset();
            mPlayer.setDataSource(mAudioPaths.get(chapterIndex));
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            // On failure the tick is not started, although mPlayingChapter already names this
            // chapter.
            mViewer.onTwsStatus(mError = String.valueOf(e));
            return;
        }
        // Removing the tick before posting keeps a single poll loop running when play() is called
        // again.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    /** The next chapter follows; it waits for its files when they are not in yet. */
    public void playNext() {
        int next = mPlayingChapter + 1;
        mHandler.removeCallbacks(mTick);
        if (!mPlaying || next >= mLayoutCore.getChapterCount()) {
            stop();
            return;
        }
        if (mAudioPaths.containsKey(next)) {
            play(next);
        } else {
            // If the chapter was already prefetched and is still downloading, requestChapter
            // returns at once and onChapterReady plays it because it matches mWaitingChapter.
            mWaitingChapter = next;
            requestChapter(next);
        }
    }

    public void updateTwsPosition(int position, int offset, boolean force) {
        if (mPlayingChapter >= 0) {
            // The offset is added to the player position before the queue looks up the sentence
            // for that time.
            mQueue.updatePosition(position + offset, mPlayingChapter);
        }
    }

    /** Near the tail: the next chapter's files are fetched ahead. */
    @Override
    public List<TwsSentence> onNeedMoreContent(LoadDirction direction, TwsSentence anchor) {
        // Returns no sentences; the next chapter's sentences enter the queue only when play()
        // rebuilds it.
        if (anchor != null && direction == LoadDirction.next) {
            requestChapter(anchor.getChapterIndex() + 1);
        }
        return null;
    }

    @Override
    public void onTasksUnchanged() {
    }

    @Override
    public void onHighlight(TwsSentence sentence, int position) {
        // Ticks repeat the same sentence many times, so the viewer is told only when the
        // highlighted sentence changes.
        if (sentence != mHighlighted) {
            mHighlighted = sentence;
            mViewer.onTwsHighlight(sentence);
        }
    }

    @Override
    public void onChapterBeyondTasks(int chapterIndex) {
    }

    @Override
    public void onTwsFinish(TwsSentence last, int chapterIndex, int position) {
        LOG.D("TWS", "chapter " + chapterIndex + " read to its end");
    }

    @Override
    public void onClockTimer(long remainingMillis) {
        // Rounds up to whole seconds: 61001 ms gives 62 s, shown as "1:02", and 1 ms shows "0:01".
        long seconds = (remainingMillis + 999) / 1000;
        mViewer.onTwsStatus(String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onClockTimerFinish() {
        stop();
        mViewer.onTwsStatus("0:00");
    }
}
