/*
 * Adds the loading-fee state, 5, to the inherited player states.
 */
package voice;

import com.torbedor.iReader.voice.media.PlayerState;

public class VoicePlayerState extends PlayerState {
    public static final int STATE_LOADING_FEE = 5;
}
