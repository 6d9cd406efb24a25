/*
 * Exercises the DeviceApps bridge calls on a device that is provisioned and then launched before
 * each test. The calls cover the launcher app list, POS box detection, the usage-access check and
 * its settings screen, and usage totals. Each test arranges Robolectric shadows first: installed
 * packages, build model and maker, the usage-stats app op and usage records. It then sends a call
 * string of the form "Plugin.method {json}" through device.call. Successful answers carry a "data"
 * object, and refusals carry an "error" object with a message instead.
 */
package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.provider.Settings;

import com.zensalix.device.Device;
import com.zensalix.device.IposPrinterStandIn;
import com.zensalix.device.SenraisePrinterStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceAppsPluginTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Device and
     * no state carries over between tests.
     */
    private final Device device = new Device();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        device.provision();
        device.launch();
    }

    /**
     * Unwraps the "data" object of a successful answer. A refused answer has no "data", so this
     * would throw; refusals are read through device.call directly instead.
     */
    private JSONObject data(String call) throws Exception {
        return device.call(call).getJSONObject("data");
    }

    /**
     * Sets the GET_USAGE_STATS app op for this app's own uid and package, which is the state the
     * usage-access check reads.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listLaunchableAppsGivesOneEntryPerLauncherPackage() throws Exception {
        // "Till" gets two launcher activities, so one package has two launcher entries. The dialer
        // is a plain system app, and the updated package carries both system flags.
        InstalledApps.install("com.example.till", 0, "Till", "Reports");
        InstalledApps.install("com.android.dialer", ApplicationInfo.FLAG_SYSTEM, "Phone");
        InstalledApps.install("com.example.updated",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "Updated");

        JSONArray apps = data("DeviceApps.listLaunchableApps {}").getJSONArray("apps");
        Map<String, JSONObject> byPkg = new HashMap<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject entry = apps.getJSONObject(i);
            // put returns the previous value for a key, so a second entry for the same package
            // fails here. This proves that Till's two launcher activities still give one entry.
            assertNull(byPkg.put(entry.getString("pkg"), entry));
        }
        // Only the three launcher packages installed above appear in the list.
        assertEquals(3, byPkg.size());
        // The label is "Till", the first of the package's two launcher labels, not "Reports".
        assertEquals("Till", byPkg.get("com.example.till").getString("label"));
        assertFalse(byPkg.get("com.example.till").getBoolean("system"));
        // installedAt carries the firstInstallTime that InstalledApps.install sets.
        assertEquals(1_700_000_000_000L, byPkg.get("com.example.till").getLong("installedAt"));
        assertTrue(byPkg.get("com.android.dialer").getBoolean("system"));
        // FLAG_UPDATED_SYSTEM_APP turns "system" off even though FLAG_SYSTEM is also set.
        assertFalse(byPkg.get("com.example.updated").getBoolean("system"));
    }

    @Test
    public void deviceInfoTellsPosBoxesByPrinterServiceModelAndMaker() throws Exception {
        JSONObject withPrinter = data("DeviceApps.deviceInfo {}");
        assertTrue(withPrinter.getBoolean("printer") && withPrinter.getBoolean("isPos"));

        // With both printer packages removed, only the model and maker remain to decide isPos.
        shadowOf(app.getPackageManager()).removePackage(IposPrinterStandIn.PACKAGE);
        shadowOf(app.getPackageManager()).removePackage(SenraisePrinterStandIn.PACKAGE);
        // The model check ignores case and treats "v2_pro" and "V2 PRO" alike, yet "V20" is not
        // taken for "V2". A maker of " Sunmi Tech " marks even a Pixel 8 as POS, and "Google" does
        // not.
        String[][] cases = { // model, maker, isPos
            {"V2", "Generic", "true"}, {"v2_pro", "Generic", "true"}, {"V2 PRO", "Generic", "true"},
            {"MHT-M3-X", "Generic", "true"}, {"V20", "Generic", "false"}, {"POSH5A", "Generic", "true"},
            {"Pixel 8", " Sunmi Tech ", "true"}, {"Pixel 8", "Google", "false"},
        };
        for (String[] c : cases) {
            // The model is padded with spaces, and the assertion below expects it back without
            // them, so the reported model is trimmed.
            ShadowBuild.setModel(" " + c[0] + " ");
            ShadowBuild.setManufacturer(c[1]);
            JSONObject info = data("DeviceApps.deviceInfo {}");
            assertFalse(info.getBoolean("printer"));
            // The model is the assertion message, so a failing row names itself.
            assertEquals(c[0], Boolean.parseBoolean(c[2]), info.getBoolean("isPos"));
            assertEquals(c[0], info.getString("model"));
            assertEquals(c[1].trim(), info.getString("manufacturer"));
        }
    }

    @Test
    public void usageAccessFollowsTheAppOpAndItsSettingsOpenAsANewTask() throws Exception {
        // Before any mode is set the app op reads as granted, and MODE_DEFAULT then reads as not
        // granted.
        assertTrue(data("DeviceApps.usageAccessGranted {}").getBoolean("granted"));
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        assertFalse(data("DeviceApps.usageAccessGranted {}").getBoolean("granted"));

        assertTrue(device.call("DeviceApps.openUsageAccessSettings {}").getBoolean("success"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK, because it is launched as its own
        // task rather than onto an activity's back stack.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void usageStatsCountsForegroundTimeAndOpens() throws Exception {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // com.example.a has 60000 ms in the foreground, while com.example.idle is given no
        // foreground time at all.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.a").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(60_000).build());
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.idle").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).build());
        // Consecutive resumes of one package count as one open: a, a, b, a gives a two opens and b
        // one.
        String[] resumed = {"com.example.a", "com.example.a", "com.example.b", "com.example.a"};
        for (int i = 0; i < resumed.length; i++) {
            // Adding i keeps the four events in strictly increasing time order.
            usage.addEvent(resumed[i], now - 4000 + i, UsageEvents.Event.ACTIVITY_RESUMED);
        }
        // A pause alone is not an open, so com.example.idle has 0 ms and 0 opens and is left out
        // of the result entirely.
        usage.addEvent("com.example.idle", now - 3000, UsageEvents.Event.ACTIVITY_PAUSED);

        // A days value of 30 is capped at 14, 0 is raised to 1, and a missing value defaults to 7,
        // as the next assertions check.
        JSONObject stats = data("DeviceApps.usageStats {\"days\":30}");
        assertEquals(14, stats.getInt("days"));
        Map<String, String> usageByPkg = new HashMap<>();
        JSONArray entries = stats.getJSONArray("usage");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            usageByPkg.put(e.getString("pkg"), e.getLong("ms") + "/" + e.getInt("opens"));
        }
        // The exact map shows com.example.b kept with 0 ms because it has one open, and
        // com.example.idle dropped.
        assertEquals(Map.of("com.example.a", "60000/2", "com.example.b", "0/1"), usageByPkg);
        assertEquals(1, data("DeviceApps.usageStats {\"days\":0}").getInt("days"));
        assertEquals(7, data("DeviceApps.usageStats {}").getInt("days"));

        // With the app op ignored, usageStats answers with the error message NO_USAGE_ACCESS
        // instead of data.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        JSONObject refused = device.call("DeviceApps.usageStats {}");
        assertEquals("NO_USAGE_ACCESS", refused.getJSONObject("error").getString("message"));
    }
}
