/*
 * Connects a Flutter UI to AppService and MusicMonitorService over a MethodChannel. onStart binds
 * to both services, and the connection callbacks store each instance and set its bound flag.
 * onMethodCall maps channel method names to starting, stopping and querying those services. It
 * also handles Custom Tabs support, bonded Bluetooth device names, Google Play services
 * availability and playing a Spotify track. Each service command checks the bound flag first, so a
 * call arriving before binding finishes, or after onStop, is treated as not running.
 */
package xyz.renvotor.SpotifyTools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler{
    /**
     * Set by appConnection and only dereferenced behind an appBound check.
     */
    AppService appService;
    MusicMonitorService musicService;
    boolean appBound = false;
    boolean musicBound = false;

    /**
     * On Android M and later, if the app is not exempt from battery optimization, this shows a
     * toast and opens the system prompt asking the user to exempt it. It does not wait for the
     * answer, and it asks again on every start while the app is still not exempt.
     */
    private void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = getApplicationContext();

            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

            if (!isIgnoringBatteryOptimizations) {
                Toast.makeText(context, "This app needs to be whitelisted", Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // Required because the activity is started from the application context rather
                // than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        }
    }
	
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The channel name must match the one the Flutter side uses, and every call on the channel
        // is passed to onMethodCall.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.example.spotifytools/service").setMethodCallHandler(
                this::onMethodCall
        );
    }
	
	/**
	 * Overwritten with the current call's Result at the start of every onMethodCall.
	 */
	private MethodChannel.Result result;
	
    /**
     * Each method name gets its own if block, and the names are distinct, so a call runs at most
     * one branch. A name that matches no branch gets no reply. An exception from any branch
     * becomes an error reply carrying the exception's message.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        final int VERSION = Build.VERSION.SDK_INT;
        boolean allDevicesMonitoringRequest = false;
        boolean a2dpMonitoringRequest = false;
        boolean jackMonitoringRequest = false;
        ArrayList<String> deviceList = new ArrayList<>();
        this.result = result;

        try{

            if (call.method.equals("canRunCustomTabs")) {
                PackageManager pm = getPackageManager();
                // Asks which installed activities can open a browsable http URL, which finds the
                // browsers.
                List<ResolveInfo> activities = pm
                        .queryIntentActivities(
                                new Intent()
                                        .setAction(Intent.ACTION_VIEW)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .setData(Uri.fromParts("http", "", null)), 0);
                ArrayList<String> packagesSupportingCustomTabs = new ArrayList<>();
                // A browser counts only if its package also resolves the Custom Tabs service
                // action. The reply is true when at least one browser qualifies.
                for (ResolveInfo info : activities) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(
                            "android.support.customtabs.action.CustomTabsService");
                    serviceIntent.setPackage(info.activityInfo.packageName);
                    if (pm.resolveService(serviceIntent, 0) != null) {
                        packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                    }
                }
                if(packagesSupportingCustomTabs.size() > 0){
                    result.success(true);
                } else{
                    result.success(false);
                }
            }
            if (call.method.equals("start")) {
                Map<String, Object> data = call.arguments();
                // Missing or empty arguments leave all three modes false and the device list
                // empty. Otherwise all three Boolean keys must be present, because unboxing a
                // missing value throws and the outer catch turns that into an error reply.
                if(data != null && data.size() > 0) {
                    a2dpMonitoringRequest = (Boolean) data.get("a2dpDevicesMonitor");
                    allDevicesMonitoringRequest = (Boolean) data.get("allDevicesMonitor");
                    jackMonitoringRequest = (Boolean) data.get("jackMonitor");
                    deviceList = (ArrayList<String>)data.get("deviceList");
                }

                // The else reply is sent both when the service is already running and when the
                // binding is not yet established.
                if (this.appBound && !this.appService.isRunning()) {
                    requestBatteryOptimizationExemption();
                    Intent serviceIntent = new Intent(this, AppService.class);
                    Bundle bundle = new Bundle();
                    // These keys must match those that AppService.onStartCommand reads back from
                    // the extras.
                    bundle.putBoolean("allDevicesMonitor",allDevicesMonitoringRequest);
                    bundle.putBoolean("a2dpDevicesMonitor",a2dpMonitoringRequest);
                    bundle.putBoolean("jackMonitor",jackMonitoringRequest);
                    bundle.putStringArrayList("deviceList",deviceList);
                    serviceIntent.putExtras(bundle);
                    // From Android O on, the service is started with startForegroundService, and
                    // AppService calls startForeground in onStartCommand.
                    if (VERSION >= Build.VERSION_CODES.O){
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    result.success("Service started");
                } else {
                    result.success("Service already running");
                }
            }

            if (call.method.equals("startMusicService")) {

                // Follows the same guard and start path as "start", but sends no extras.
                if (this.musicBound && !this.musicService.isRunning()) {
                    requestBatteryOptimizationExemption();
                    Intent serviceIntent = new Intent(this, MusicMonitorService.class);
                    if (VERSION >= Build.VERSION_CODES.O){
                        Log.d("S", "Foreground");
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    result.success("Service started");
                } else {
                    result.success("Service already running");
                }
            }

            // Replies with an error rather than a value when the service is not bound or not
            // running.
            if (call.method.equals("stop")) {
                if (this.appBound && this.appService.isRunning()) {
                    this.appService.stopMonitoring();
                    result.success("Service stopped");
                } else {
                    result.error(null,"Service not running", null);
                }
            }

            if (call.method.equals("stopMusicService")) {
                if (this.musicBound && this.musicService.isRunning()) {
                    this.musicService.stopMonitoring();
                    result.success("Service stopped");
                } else {
                    result.error(null,"Service not running", null);
                }
            }

            // Replies false both when the service is not bound and when it is bound but not
            // running.
            if (call.method.equals("status")) {
                if (this.appBound && this.appService.isRunning()) {
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

            if (call.method.equals("statusMusicService")) {
                if (this.musicBound && this.musicService.isRunning()) {
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

            // Reports the service's current mode flag, which stopMonitoring resets to false. The
            // two branches below follow the same pattern for their own flags.
            if (call.method.equals("allDeviceListeningStatus")) {
                if (this.appBound && this.appService.isAllDevicesMonitoring()) {
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

            if (call.method.equals("a2dpListenerService")) {
                if (this.appBound && this.appService.isA2dpMonitoring()) {
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

            if (call.method.equals("jackListenerService")) {
                if (this.appBound && this.appService.isJackMonitoring()) {
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

            if (call.method.equals("scanDevices")){
                // getDefaultAdapter returns null on a device without Bluetooth, and the resulting
                // exception becomes an error reply through the outer catch.
                Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                List<String> deviceNames = new ArrayList<>();
                for (BluetoothDevice device:
                        bondedDevices) {
                    Log.i("rest", device.getName());
                    deviceNames.add(device.getName());
                }
                result.success(deviceNames);
            }

            if (call.method.equals("isPlayStoreAvailable")){
                GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
                int playStoreAvailable = googleApi.isGooglePlayServicesAvailable(this);
                // Any status other than SUCCESS replies false.
                if(playStoreAvailable != ConnectionResult.SUCCESS){
                    // The dialog is shown only when isUserResolvableError accepts the status, and
                    // the reply is false either way.
                    if(googleApi.isUserResolvableError(playStoreAvailable)){
                        googleApi.getErrorDialog(this,playStoreAvailable,2404).show();
                    }
                    result.success(false);
                } else {
                    result.success(true);
                }
            }

            if (call.method.equals("playSongSpotify")) {
                if (call.arguments() != null) {

                    // Failures while playing the track are only logged, so the reply is true
                    // whenever an argument was given.
                    try {
                        // A non-string argument fails this cast, which is caught and logged by the
                        // inner catch.
                        String trackUri = call.arguments();
                        TrackPlayer trackPlayer = new TrackPlayer();
                        trackPlayer.playTrack(this, trackUri);
                    } catch (Exception ex) {
                        Log.d("err", ex.getMessage());
                    }
                    result.success(true);
                } else {
                    result.success(false);
                }
            }

        } catch (Exception ex) {
            result.error(null,ex.getMessage(),null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * BIND_AUTO_CREATE creates each service if needed, so binding alone brings a service up
     * without starting it. The start calls later promote the service to started and foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to both services
        Intent appServiceIntent = new Intent(this, AppService.class);
        bindService(appServiceIntent, appConnection, Context.BIND_AUTO_CREATE);
        Intent musicServiceIntent = new Intent(this, MusicMonitorService.class);
        bindService(musicServiceIntent, musicConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both flags are cleared so that calls arriving while the activity is stopped are treated
        // as unbound, until onStart binds again.
        unbindService(appConnection);
        unbindService(musicConnection);
        appBound = false;
        musicBound = false;
    }

    /**
     * onServiceDisconnected runs only if the service's process goes away. The old appService
     * reference stays set, but every use is guarded by appBound.
     */
    private ServiceConnection appConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service: cast the IBinder and get the service instance
            AppService.LocalBinder binder = (AppService.LocalBinder) service;
            appService = binder.getService();
            appBound = true;
            Log.i("Service", "Binded");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            appBound = false;
        }
    };

    /**
     * Mirrors appConnection for MusicMonitorService, recording the instance from MonitorBinder and
     * setting musicBound.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service: cast the IBinder and get the service instance
            MusicMonitorService.MonitorBinder binder = (MusicMonitorService.MonitorBinder) service;
            musicService = binder.getService();
            musicBound = true;
            Log.i("Service", "MMBinded");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            musicBound = false;
        }
    };
}
