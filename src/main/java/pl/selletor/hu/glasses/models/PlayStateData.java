/*
 * Serializable play state for the glasses: the playing flag, volume, bass and treble, random play,
 * base brightness and user color movie status.
 */
package pl.selletor.hu.glasses.models;

import java.io.Serializable;
import java.util.Date;

public class PlayStateData implements Serializable {
    /**
     * Each flag is a distinct power of two, so flags combine with bitwise OR; PLAY with ABS_VOLUME
     * gives 5.
     */
    public static final int PLAY_STATE_PLAY = 1;
    public static final int PLAY_STATE_STOP = 2;
    public static final int PLAY_STATE_ABS_VOLUME = 4;
    public static final int PLAY_STATE_REL_VOLUME = 8;
    public static final int PLAY_STATE_BASS_AND_TREBLE = 16;
    public static final int PLAY_STATE_PLAY_RANDOM = 32;
    public static final int PLAY_STATE_BASE_BRIGHTNESS = 64;

    public int isPlaying = 0;
    public long state = 0;
    public int volume = 0;
    public BassTrebleControl bassTrebleControl = new BassTrebleControl();
    public int randomPlay = 0;
    public float baseBrightness = 0;
    public int userColorMovieUpdated = 0;
    public Date userColorMovieLoadDate = null;

}
