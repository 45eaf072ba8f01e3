package xyz.renvotor.SpotifyTools;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Resumes playback by pressing the media PLAY key, so that the player holding the media session
 * plays on.
 */
public class PlaybackResumer {
    public void resume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
    }
}
