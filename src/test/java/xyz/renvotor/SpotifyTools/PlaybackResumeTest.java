/*
 * Each test starts monitoring in one mode through the channel, sends device broadcasts through
 * AppHost and counts the PLAY key-downs that followed.
 */
package xyz.renvotor.SpotifyTools;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback resumes through AppService's receivers, as the channel's start registers them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackResumeTest {
    private final AppHost host = new AppHost();

    private void start(boolean all, boolean a2dp, boolean jack, String... devices) {
        // A failed start fails here, so it cannot pass for a missing press later.
        assertEquals("success: Service started", host.call("start", AppHost.options(all, a2dp, jack, devices)));
    }

    @Test
    public void headphonesPluggedInPressPlay() {
        start(false, false, true);
        // Unplugging (state 0) presses nothing; plugging in (state 1) presses once.
        host.plug(0);
        assertEquals(0, host.playPresses());
        host.plug(1);
        assertEquals(1, host.playPresses());
    }

    @Test
    public void anyBluetoothDeviceResumesWhenTheListIsEmpty() {
        // With an empty device list, any connecting device resumes playback.
        start(true, false, false);
        host.acl("Car");
        assertEquals(1, host.playPresses());
    }

    @Test
    public void onlyListedBluetoothDevicesResume() {
        start(true, false, false, "Buds");
        host.acl("Car");
        assertEquals(0, host.playPresses());
        host.acl("Buds");
        assertEquals(1, host.playPresses());
    }

    @Test
    public void a2dpHeadsetResumesOnlyWhenConnected() {
        start(false, true, false);
        // A disconnected state is ignored; only STATE_CONNECTED presses play.
        host.a2dp("Buds", BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, host.playPresses());
        host.a2dp("Buds", BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, host.playPresses());
    }
}
