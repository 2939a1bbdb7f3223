package com.torbedor.iReader.voice.media;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;

import org.json.JSONObject;

import voice.VoiceBaseListener;

/**
 * Stands in for the voice plugin's player, which can't be had: it plays no sound. It reads the
 * chapter's file (JSON: "duration" in ms, "fee" for a chapter not bought) and calls the registered
 * listener as the player would: preparing, loaded, playing, then completion after the duration; a
 * file it can't read is a media error; a fee chapter asks for its fee, and the order it would
 * place is refused (billing answers unpaid), so it does not play.
 */
public class VoicePlayer {
    public static VoiceBaseListener listener;
    public static ChapterBean playing;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable COMPLETE = new Runnable() {
        @Override
        public void run() {
            ChapterBean chapter = playing;
            playing = null;
            listener.onCompletion(chapter);
        }
    };

    public static void setListener(VoiceBaseListener playListener) {
        listener = playListener;
    }

    public static void play(ChapterBean chapter, String path) {
        stop();
        listener.onPlayerStateChanged(chapter, chapter.mBookName, PlayerState.STATE_PREPARING);
        JSONObject file;
        try {
            file = new JSONObject(FILE.readPathContent(path));
        } catch (Exception e) {
            listener.onMediaError(1, 0, e);
            return;
        }
        if (file.optBoolean("fee")) {
            listener.loadFeeTasker(chapter);
            return;
        }
        playing = chapter;
        listener.loadPlayTaskerFinish(chapter, chapter.mBookName);
        listener.onPlayerStateChanged(chapter, chapter.mBookName, PlayerState.STATE_PLAYING);
        HANDLER.postDelayed(COMPLETE, file.optLong("duration"));
    }

    public static void stop() {
        HANDLER.removeCallbacks(COMPLETE);
        if (playing != null) {
            ChapterBean chapter = playing;
            playing = null;
            listener.cancel(PlayerState.STATE_IDLE, chapter.mBookId);
        }
    }
}
