package xyz.renvotor.SpotifyTools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the Spotify app to open a track URI such as spotify:track:ID. Starting it throws when the
 * app is not installed.
 */
public class TrackPlayer {
    public void playTrack(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.spotify.music");
        context.startActivity(intent);
    }
}
