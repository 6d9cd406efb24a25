/*
 * Exercises the DeviceClock calls: elapsed realtime with the boot count, and getGnssTime.
 * getGnssTime answers from the GNSS clock when one is available. Otherwise it checks location
 * permission, then GPS hardware, then the GPS provider, and only then listens for a GPS fix.
 * Fix-path tests send the call without waiting for its answer and pump the main looper until a GPS
 * listener is registered. They then simulate a fix or a provider change and collect the answer by
 * its callback id.
 */
package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.zensalix.device.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeviceClockPluginTest {
    private final Device device = new Device();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One location-manager shadow serves the whole test: it toggles the GPS provider, lists
     * registered listeners and pushes simulated fixes.
     */
    private final ShadowLocationManager location =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void boot() {
        device.provision();
        device.launch();
    }

    /**
     * Reads error.code, which holds values such as NO_PERMISSION and GPS_OFF.
     */
    private String errorCode(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void elapsedRealtimeComesWithTheBootCount() throws Exception {
        JSONObject first = device.call("DeviceClock.getElapsedRealtime {}").getJSONObject("data");
        // With no Settings.Global.BOOT_COUNT stored, bootCount is -1. elapsedMs is read before
        // this test's own clock read, so it cannot exceed it.
        assertEquals(-1, first.getInt("bootCount"));
        assertTrue(first.getLong("elapsedMs") <= SystemClock.elapsedRealtime());

        // Once the setting exists, its value is reported unchanged.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        assertEquals(7, device.call("DeviceClock.getElapsedRealtime {}").getJSONObject("data").getInt("bootCount"));
    }

    @Test
    public void gnssClockAnswersFirstThenTheFixPathRefusesInOrder() throws Exception {
        JSONObject gnss = device.call("DeviceClock.getGnssTime {}").getJSONObject("data");
        // While the shadow clock offers GNSS time, the answer comes from it directly.
        assertEquals("gnss_clock", gnss.getString("method"));

        // Each step below restores the condition that the previous step broke, so the refusal seen
        // is the next check in order: permission, then hardware, then provider.
        ShadowSystemClock.setGnssTimeAvailable(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("NO_PERMISSION", errorCode(device.call("DeviceClock.getGnssTime {}")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        assertEquals("NO_GPS_HARDWARE", errorCode(device.call("DeviceClock.getGnssTime {}")));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS_OFF", errorCode(device.call("DeviceClock.getGnssTime {}")));
    }

    /** Sends getGnssTime without a GNSS clock and waits until it listens for a GPS fix. */
    private String awaitFix(String options) throws Exception {
        // Meets every precondition of the fix path so the call gets past all refusals. device.send
        // returns the callback id without waiting for the answer.
        ShadowSystemClock.setGnssTimeAvailable(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String callbackId = device.send("DeviceClock.getGnssTime " + options);
        // The 5 s deadline turns a listener that never registers into a failed assertion instead
        // of a hung test.
        long deadline = System.currentTimeMillis() + 5000;
        while (location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline);
            // Idling the main looper runs the listener registration posted there, and the short
            // sleep gives other threads time to post it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return callbackId;
    }

    /**
     * The fix time becomes gnssMs in the answer. Its elapsedRealtimeNanos is set to the current
     * clock so the fix is current, and the mock flag is set as given.
     */
    private Location fix(boolean mock) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1_765_000_000_000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setMock(mock);
        return fix;
    }

    @Test
    public void gpsFixGivesItsTimeUnlessMockedDisabledOrLate() throws Exception {
        String call = awaitFix("{}");
        // A real fix ends the pending call with method gps_fix and the fix's own time.
        location.simulateLocation(fix(false));
        JSONObject gps = device.answer(call).getJSONObject("data");
        assertEquals("gps_fix", gps.getString("method"));
        assertEquals(1_765_000_000_000L, gps.getLong("gnssMs"));

        call = awaitFix("{}");
        location.simulateLocation(fix(true));
        // A fix marked as mock is refused with MOCK_LOCATION.
        assertEquals("MOCK_LOCATION", errorCode(device.answer(call)));

        call = awaitFix("{}");
        // Turning the provider off while the call listens ends the wait with GPS_OFF.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS_OFF", errorCode(device.answer(call)));

        // With timeoutMs 50 and no fix ever sent, the call ends with TIMEOUT.
        assertEquals("TIMEOUT", errorCode(device.answer(awaitFix("{\"timeoutMs\":50}"))));
    }
}
