/*
 * A foreground service that resumes playback through PlaybackResumer when a watched audio output
 * connects: an A2DP headset, a matching Bluetooth device, or a wired headset. onStartCommand reads
 * three mode flags and a device-name list from the start intent's extras and posts an ongoing
 * notification to enter the foreground. It then registers at most one Bluetooth receiver, with
 * A2DP taking precedence over all-devices, plus the jack receiver. stopMonitoring must unregister
 * exactly that set before it clears the flags and stops the service. Bound clients reach the
 * instance through LocalBinder to read the flags and call stopMonitoring.
 */
package xyz.renvotor.SpotifyTools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class AppService extends Service {
    /**
     * Returned from onBind, so an in-process client can cast the IBinder to this type and call
     * this service's methods directly.
     */
    public class LocalBinder extends Binder {
        AppService getService() {
            return AppService.this; // Return this instance so clients can call public methods
        }
    }
    /**
     * Set true at the start of each onStartCommand and set false only in stopMonitoring;
     * MainActivity reads it to choose between starting, stopping and reporting status.
     */
    private boolean running = false;
    private boolean allDevicesMonitoring = false;
    private boolean a2dpMonitoring = false;
    private boolean jackMonitoring = false;
    /**
     * Bluetooth device names that trigger a resume in all-devices mode, where an empty list means
     * every device. The list from the start extras replaces it whenever extras are present.
     */
    ArrayList<String> deviceList = new ArrayList<>();
    /**
     * Captured when the service is constructed and passed to PlaybackResumer in place of the
     * Context that each onReceive gets.
     */
    private Context context = this;

    public boolean isA2dpMonitoring() {
        return a2dpMonitoring;
    }
    public boolean isAllDevicesMonitoring() {
        return allDevicesMonitoring;
    }
    public boolean isJackMonitoring() {
        return jackMonitoring;
    }
    public boolean isRunning() {
        return running;
    }
    /**
     * Resumes only when the A2DP profile reports STATE_CONNECTED. Each other action it recognizes
     * is only logged.
     */
    private final BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("rest/service", "Device found");
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state reads as STATE_DISCONNECTED, so it never resumes.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("rest/service", "A2DP Headset is now connected");
                    PlaybackResumer pr = new PlaybackResumer();
                    pr.resume(AppService.this.context);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("rest/service", "Device is now connected");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("rest/service", "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.d("rest/service", "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("rest/service", "Device has disconnected");
            }

        }
    };
    /**
     * Resumes on an ACL connection from a device whose name is in deviceList, or on every ACL
     * connection when the list is empty.
     */
    private final BroadcastReceiver allDevicesReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("rest/service", "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("rest/service", "Device is now connected to standard mode");
                // && binds tighter than ||, so this reads as (non-empty and contains the name) or
                // empty. For example, with the list ["Car"], a connection from "Car" resumes,
                // while one from "Buds" only logs.
                if(deviceList.size() > 0 && deviceList.contains(device.getName()) || deviceList.size() == 0) {
                    Log.d("rest/service", "Device found " + device.getName());
                    PlaybackResumer pr = new PlaybackResumer();
                    pr.resume(AppService.this.context);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("rest/service", "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.d("rest/service", "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("rest/service", "Device has disconnected");
            }

        }
    };
    /**
     * Holds the last plug state reported, so that repeated plugged-in broadcasts resume playback
     * only on the first one after an unplug.
     */
    boolean jackConnected = false;
    private final BroadcastReceiver jackReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                // The state extra is 1 when plugged in and 0 when unplugged. The -1 default
                // matches no branch below, so a missing extra leaves jackConnected unchanged.
                int state = intent.getIntExtra("state", -1);
                Log.d("rest/service", "Jack changed " + state);
                // Traced over the states 0, 1, 1, 0, 1: playback resumes on the second and fifth
                // broadcasts only. Since the headset-plug broadcast is sticky, registering while
                // headphones are already in delivers state 1 at once and resumes.
                if(!jackConnected && state == 1) {
                    PlaybackResumer pr = new PlaybackResumer();
                    pr.resume(AppService.this.context);
                    jackConnected = true;
                    Log.d("Service", "jack connected");
                } else if (state == 1) {
                    jackConnected = true;
                } else if (state == 0) {
                    jackConnected = false;
                    Log.d("Service", "jack disconnected");
                }
            }
        }
    };

    /**
     * Unregistering a receiver that was never registered throws, so each condition here must match
     * the choice onStartCommand made. The flags are cleared only after unregistering, because the
     * conditions read them.
     */
    public void stopMonitoring() {
        Log.d("rest/service", "onDestroy: ");
        // With both Bluetooth modes on, onStartCommand registered only the A2DP receiver.
        if (allDevicesMonitoring && !a2dpMonitoring) {
            unregisterReceiver(allDevicesReceiver);
        }
        if (a2dpMonitoring) {
            unregisterReceiver(a2dpReceiver);
        }
        if (jackMonitoring) {
            unregisterReceiver(jackReceiver);
        }

        allDevicesMonitoring = false;
        jackMonitoring = false;
        a2dpMonitoring = false;
        running = false;
        // Removes the ongoing notification. stopSelf ends the started state, and the instance
        // stays alive while MainActivity is still bound to it.
        stopForeground(true);
        stopSelf();
    }
    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On each start, the flags and device list are taken from the extras when present; without
     * extras the previous values remain. The notification and receivers are set up after that.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        running = true;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d("Service", "Received extras");
            // The casts unbox Boolean values, so all three keys must be present; MainActivity
            // always puts all three.
            allDevicesMonitoring = (boolean) extras.get("allDevicesMonitor");
            a2dpMonitoring = (boolean) extras.get("a2dpDevicesMonitor");
            jackMonitoring = (boolean) extras.get("jackMonitor");
            deviceList = extras.getStringArrayList("deviceList");
        }
        final int VERSION = Build.VERSION.SDK_INT;
        Notification notification;

        // From Android O on, a notification needs a channel. IMPORTANCE_NONE together with
        // PRIORITY_MIN keeps the required foreground notification as unobtrusive as possible.
        if (VERSION >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.example.spotifytools";
            String channelName = "SpotifyTools Background Monitor";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.GREEN);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notification = notificationBuilder.setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(VERSION >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification : R.mipmap.ic_launcher)
                    .build();
        } else {
            notification = new Notification();
        }
        // After startForegroundService, the service has to call startForeground soon, and the
        // notification id passed must be nonzero.
        startForeground(69420, notification);

        // Whichever Bluetooth receiver is chosen gets this same filter, and each receiver ignores
        // any action it does not handle.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        IntentFilter filterJack = new IntentFilter();
        filterJack.addAction(AudioManager.ACTION_HEADSET_PLUG);

        // A2DP mode takes precedence over all-devices mode, so only one Bluetooth receiver is ever
        // registered; stopMonitoring's first condition depends on this.
        if (a2dpMonitoring) {
            Log.d("Service", "AD2PDevicesMonitor Started");

            registerReceiver(a2dpReceiver, filter);
        } else if(allDevicesMonitoring) {
            Log.d("Service", "allDevicesMonitor Started");

            registerReceiver(allDevicesReceiver, filter);
        }
        if(jackMonitoring) {
            Log.d("Service", "jackMonitor Started");

            registerReceiver(jackReceiver, filterJack);
        }

        // If the system kills the service, restart it with the last intent.
        return START_REDELIVER_INTENT;
    }

}
