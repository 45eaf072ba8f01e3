/*
 * Setup order matters. The services are created and their binders registered before the activity
 * is built, so the binds it makes while launching succeed. Every call and every broadcast then
 * idles the main looper, so posted work, receivers and replies finish before the test reads
 * results. Each test makes its own host, so no state carries over.
 */
package xyz.renvotor.SpotifyTools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's and Dart's parts for the app under Robolectric: creates both services, hands
 * their binders to the activity's bindService, launches MainActivity, sends calls on its channel,
 * delivers each service start that the app asks for, and acts as the phone's devices.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * create() runs only onCreate; onStartCommand runs later, when call() finds a recorded start
     * for this service.
     */
    final ServiceController<AppService> appService = Robolectric.buildService(AppService.class).create();
    final ServiceController<MusicMonitorService> musicService = Robolectric.buildService(MusicMonitorService.class).create();
    final MainActivity activity;
    /**
     * Shared by both services, so each startCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId = 0;

    AppHost() {
        // The user granted the Bluetooth permission that reading device names needs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Intent appIntent = new Intent(app, AppService.class);
        // Robolectric's bindService hands back this binder only for intents registered beforehand,
        // so this must come before buildActivity.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(appIntent,
                new ComponentName(app, AppService.class), appService.get().onBind(appIntent));
        Intent musicIntent = new Intent(app, MusicMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(musicIntent,
                new ComponentName(app, MusicMonitorService.class), musicService.get().onBind(musicIntent));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while launching, such as the service-connection
        // callbacks that set its bound flags.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the binds are recorded as starts too
    }

    /** Sends a call from Dart; returns "success: VALUE" or "error: MESSAGE". */
    String call(String method, Object arguments) {
        // A one-element array lets the anonymous Result write the reply. It stays "no reply" if
        // the handler never answers, even after the looper idles below.
        String[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(
                "com.example.spotifytools/service", new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        reply[0] = "success: " + result;
                    }

                    public void error(String code, String message, Object details) {
                        reply[0] = "error: " + message;
                    }
                });
        Intent started;
        // Replays, in order, every intent the app passed to startService as onStartCommand on the
        // matching controller. Intents for other components are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String service = started.getComponent().getClassName();
            if (service.equals(AppService.class.getName())) {
                appService.withIntent(started).startCommand(0, ++startId);
            } else if (service.equals(MusicMonitorService.class.getName())) {
                musicService.withIntent(started).startCommand(0, ++startId);
            }
        }
        // Idled after the starts, so a reply posted by them or by the handler arrives before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** The map that Dart's start sends. */
    static Map<String, Object> options(boolean all, boolean a2dp, boolean jack, String... devices) {
        // For example, options(false, false, true, "Buds") gives {allDevicesMonitor=false,
        // a2dpDevicesMonitor=false, jackMonitor=true, deviceList=[Buds]}.
        Map<String, Object> map = new HashMap<>();
        map.put("allDevicesMonitor", all);
        map.put("a2dpDevicesMonitor", a2dp);
        map.put("jackMonitor", jack);
        map.put("deviceList", new ArrayList<>(Arrays.asList(devices)));
        return map;
    }

    static BluetoothDevice device(String name) {
        // Only the low byte of the name's hash varies: a hashCode of 0x1234 gives
        // 00:11:22:33:44:34. The same name always gets the same address, and two names whose low
        // hash bytes match share one.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + String.format("%02X", name.hashCode() & 0xff));
        shadowOf(device).setName(name);
        return device;
    }

    void paired(String... names) {
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String name : names) {
            devices.add(device(name));
        }
        // Replaces the adapter's bonded set, so earlier pairings are not kept.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    void plug(int state) {
        // The state extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    void acl(String name) {
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(name)));
    }

    void a2dp(String name, int state) {
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(name)).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idling makes the receivers run before this returns.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media PLAY key-down events that the app has sent so far. */
    long playPresses() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Counting key-downs only makes a press sent as down plus up count once. The total covers
        // everything since the host was made and is never reset.
        return shadowOf(audioManager).getDispatchedMediaKeyEvents().stream()
                .filter(e -> e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY && e.getAction() == KeyEvent.ACTION_DOWN)
                .count();
    }
}
