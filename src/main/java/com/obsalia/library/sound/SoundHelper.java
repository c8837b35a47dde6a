package com.obsalia.library.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class SoundHelper {

    /**
     * 1 when the music stream is muted, else 0.
     */
    public static int isMuted(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ? 1 : 0;
    }

    /**
     * The music stream's volume index, from 0 to the stream's maximum.
     */
    public static int getMusicVolumeLevel(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
