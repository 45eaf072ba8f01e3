/*
 * Logs the music player's broadcasts from a foreground service while started. onStartCommand sets
 * running, posts an ongoing notification and registers one receiver for two Spotify actions.
 * stopMonitoring undoes those steps in turn, so it must follow a start. Every bind gets the same
 * binder, through which a client in the same process reaches this instance.
 */
package xyz.renvotor.SpotifyTools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that watches the music player's broadcasts. MainActivity starts it and binds
 * to it through MonitorBinder to read whether it runs.
 */
public class MusicMonitorService extends Service {
    /**
     * Gives a client in the same process this service object itself, not a proxy.
     */
    public class MonitorBinder extends Binder {
        MusicMonitorService getService() {
            return MusicMonitorService.this;
        }
    }
    /**
     * Only onStartCommand sets this and only stopMonitoring clears it.
     */
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With the constant on the left, a null action matches neither branch instead of
            // throwing.
            if ("com.spotify.music.playbackstatechanged".equals(action)) {
                // A broadcast without the "playing" extra logs false.
                Log.d("rest/music", "Playing " + intent.getBooleanExtra("playing", false));
            } else if ("com.spotify.music.metadatachanged".equals(action)) {
                Log.d("rest/music", "Track " + intent.getStringExtra("artist") + " - " + intent.getStringExtra("track"));
            }
        }
    };

    /**
     * Unregisters the receiver that onStartCommand registered, leaves the foreground and stops.
     */
    public void stopMonitoring() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // needs an earlier onStartCommand.
        unregisterReceiver(musicReceiver);
        running = false;
        // true also removes the notification posted in onStartCommand.
        stopForeground(true);
        stopSelf();
    }
    /**
     * Created once per service, so every onBind returns the same binder.
     */
    private final IBinder binder = new MonitorBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // From API 26 a notification needs a channel; AppService's channel serves both.
        String NOTIFICATION_CHANNEL_ID = "com.example.spotifytools";
        // Creating a channel whose id already exists raises no error, so each repeated start may
        // run this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_NONE keeps the channel's notifications out of sight.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "SpotifyTools Background Monitor", NotificationManager.IMPORTANCE_NONE));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle("Music monitor is running")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_notification)
                .build();
        // startForeground needs a nonzero id.
        startForeground(69421, notification);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.spotify.music.playbackstatechanged");
        filter.addAction("com.spotify.music.metadatachanged");
        registerReceiver(musicReceiver, filter);
        // If the process is killed, the system restarts the service with the last intent, which
        // runs this method again, re-posting the notification and re-registering the receiver.
        return START_REDELIVER_INTENT;
    }
}
