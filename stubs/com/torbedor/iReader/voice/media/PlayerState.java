package com.torbedor.iReader.voice.media;

/**
 * Stands in for the voice plugin's player states (the plugin can't be had): idle, preparing,
 * paused and playing.
 */
public class PlayerState {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
}
