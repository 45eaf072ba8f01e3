/*
 * Tests MainActivity's channel answers through AppHost, which renders each reply as "success:
 * VALUE" or "error: MESSAGE". The tests start and stop both services and read their status flags.
 * They also check device scanning, custom tab support, the Play services check and opening a
 * track, looking at the started intents, dialogs and receivers Robolectric records.
 */
package xyz.renvotor.SpotifyTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.renvotor.SpotifyTools.AppHost.options;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets fresh services, a fresh activity and
     * fresh records of started intents.
     */
    private final AppHost host = new AppHost();

    @Test
    public void launchedActivityAnswersOnItsChannelWithBothServicesBound() {
        assertTrue(host.activity.appBound && host.activity.musicBound);
        assertEquals("success: false", host.call("status", null));
    }

    @Test
    public void monitoringStartsWithItsOptionsAndStops() {
        // Only jack monitoring is on, and the device list is [Buds].
        assertEquals("success: Service started", host.call("start", options(false, false, true, "Buds")));
        // Starting also asks to be exempt from battery optimization, which is recorded as the
        // first started activity.
        Intent battery = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        AppService service = host.appService.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(Arrays.asList("Buds"), service.deviceList);
        assertEquals("success: true", host.call("status", null));
        // The three statuses mirror the flags sent: all false, a2dp false, jack true.
        assertEquals("success: false", host.call("allDeviceListeningStatus", null));
        assertEquals("success: false", host.call("a2dpListenerService", null));
        assertEquals("success: true", host.call("jackListenerService", null));
        // A second start while running replies with a success, not an error.
        assertEquals("success: Service already running", host.call("start", options(true, false, false)));

        assertEquals("success: Service stopped", host.call("stop", null));
        assertEquals("success: false", host.call("status", null));
        assertEquals("success: false", host.call("jackListenerService", null));
        // Stopping again replies with an error.
        assertEquals("error: Service not running", host.call("stop", null));
    }

    @Test
    public void startWithoutABooleanKeyRepliesAnError() {
        Map<String, Object> options = options(true, false, false);
        // With jackMonitor missing, start fails, and the status below shows nothing was started.
        options.remove("jackMonitor");
        assertTrue(host.call("start", options).startsWith("error: "));
        assertEquals("success: false", host.call("status", null));
    }

    @Test
    public void bothBluetoothModesStopCleanly() {
        host.call("start", options(true, true, false));
        assertEquals("success: true", host.call("allDeviceListeningStatus", null));
        assertEquals("success: true", host.call("a2dpListenerService", null));
        assertEquals("success: Service stopped", host.call("stop", null));
        // Stopping with both Bluetooth modes on leaves no receiver registered in the app.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void musicMonitorStartsAndStops() {
        assertEquals("success: Service started", host.call("startMusicService", null));
        assertNotNull(shadowOf(host.musicService.get()).getLastForegroundNotification());
        // The monitor's receiver is matched by Spotify's metadata action.
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("com.spotify.music.metadatachanged")));
        assertEquals("success: true", host.call("statusMusicService", null));
        assertEquals("success: Service stopped", host.call("stopMusicService", null));
        assertEquals("success: false", host.call("statusMusicService", null));
        assertEquals("error: Service not running", host.call("stopMusicService", null));
    }

    @Test
    public void scanDevicesListsThePairedNames() {
        host.paired("Buds", "Car");
        String reply = host.call("scanDevices", null);
        // The bonded devices are held in a HashSet, whose order is not fixed, so either order
        // passes.
        assertTrue(reply, reply.equals("success: [Buds, Car]") || reply.equals("success: [Car, Buds]"));
    }

    @Test
    public void customTabsNeedABrowserWithTheService() {
        // Nothing resolves yet, so the answer is false.
        assertEquals("success: false", host.call("canRunCustomTabs", null));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browser);
        // A browser alone is not enough.
        assertEquals("success: false", host.call("canRunCustomTabs", null));

        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService")
                .setPackage("org.example.browser"), tabs);
        // Once the same package also offers the custom tabs service, the answer turns true.
        assertEquals("success: true", host.call("canRunCustomTabs", null));
    }

    @Test
    public void missingPlayServicesShowTheErrorDialog() {
        // Here the check replies false and shows an alert dialog with a non-empty message.
        assertEquals("success: false", host.call("isPlayStoreAvailable", null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).getMessage().toString().isEmpty());
    }

    @Test
    public void playSongOpensTheTrackInSpotify() {
        // The URI goes into a VIEW intent aimed at Spotify's package.
        assertEquals("success: true", host.call("playSongSpotify", "spotify:track:42"));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.spotify.music", intent.getPackage());
        assertEquals(Uri.parse("spotify:track:42"), intent.getData());

        // With no URI, the reply is false and no activity is started.
        assertEquals("success: false", host.call("playSongSpotify", null));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
