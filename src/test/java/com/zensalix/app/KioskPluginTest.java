/*
 * Exercises the Kiosk calls while this app is the device owner. Kiosk.apply, given an allow list,
 * hides other packages, sets user restrictions, blocks this app's uninstall, and sets the
 * lock-task packages and features. Kiosk.release and removeDeviceOwner undo all of it, while
 * allowInstallTemporarily lifts only the install restrictions. Five packages are installed before
 * the device is provisioned and launched. Results are read straight from DevicePolicyManager,
 * UserManager and the zensalix_kiosk preferences rather than only from the plugin's own answers.
 */
package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.UserManager;

import com.zensalix.device.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KioskPluginTest {
    private static final String ME = "com.zensalix.app";
    /**
     * The restrictions are split into two groups so allowInstallTemporarily can be shown to lift
     * the first group and keep the second.
     */
    private static final String[] INSTALL_RESTRICTIONS = {UserManager.DISALLOW_INSTALL_APPS,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY};
    private static final String[] OTHER_RESTRICTIONS = {UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_ADD_USER};
    /**
     * With only com.example.allowed allowed, these three are hidden: a user app, an updated system
     * app, and a system package that has no launcher activity. The plain system dialer stays
     * visible.
     */
    private static final Set<String> HIDDEN = Set.of("com.example.game", "com.example.updated", "com.android.vending");

    private final Device device = new Device();
    private final Context app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * Every policy query names this app's KioskAdminReceiver as the admin component.
     */
    private final ComponentName admin = new ComponentName(app, KioskAdminReceiver.class);

    @Before
    public void boot() {
        InstalledApps.install("com.example.allowed", 0, "Allowed");
        InstalledApps.install("com.example.game", 0, "Game");
        InstalledApps.install("com.android.dialer", ApplicationInfo.FLAG_SYSTEM, "Phone");
        InstalledApps.install("com.example.updated",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "Updated");
        InstalledApps.install("com.android.vending", ApplicationInfo.FLAG_SYSTEM);
        device.provision();
        device.launch();
    }

    private JSONObject status() throws Exception {
        return device.call("Kiosk.status {}").getJSONObject("data");
    }

    private JSONObject apply() throws Exception {
        return device.call("Kiosk.apply {\"allowed\":[\"com.example.allowed\"]}");
    }

    private Set<String> storedHidden() {
        // apply stores the set of packages it hid under hidden_pkgs, and release empties it. An
        // absent key reads as an empty set.
        return app.getSharedPreferences("zensalix_kiosk", Context.MODE_PRIVATE).getStringSet("hidden_pkgs", Set.of());
    }

    private void assertRestricted(boolean restricted, String... keys) {
        Bundle restrictions = ((UserManager) app.getSystemService(Context.USER_SERVICE)).getUserRestrictions();
        for (String key : keys) assertEquals(key, restricted, restrictions.getBoolean(key));
    }

    private void assertHidden(boolean hidden, Set<String> packages) {
        for (String pkg : packages) assertEquals(pkg, hidden, dpm.isApplicationHidden(admin, pkg));
    }

    @Test
    public void applyLocksTheBoxDownAndStatusReportsIt() throws Exception {
        JSONObject before = status();
        assertTrue(before.getBoolean("isDeviceOwner"));
        assertFalse(before.getBoolean("lockTask") || before.getBoolean("restricted"));

        // The answer's hidden count equals the size of HIDDEN.
        assertEquals(3, apply().getJSONObject("data").getInt("hidden"));

        assertRestricted(true, INSTALL_RESTRICTIONS);
        assertRestricted(true, OTHER_RESTRICTIONS);
        assertTrue(dpm.isUninstallBlocked(admin, ME));
        assertHidden(true, HIDDEN);
        assertHidden(false, Set.of("com.example.allowed", "com.android.dialer"));
        assertEquals(HIDDEN, storedHidden());
        // The lock-task packages are exactly this app, the Settings app and the allowed package.
        assertEquals(Set.of(ME, "com.android.settings", "com.example.allowed"),
                new HashSet<>(Arrays.asList(dpm.getLockTaskPackages(admin))));
        // Exactly these three feature bits are set, so any extra or missing bit changes the
        // compared int.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD, dpm.getLockTaskFeatures(admin));
        JSONObject after = status();
        assertTrue(after.getBoolean("lockTask") && after.getBoolean("restricted"));
    }

    private void assertReleased() {
        assertRestricted(false, INSTALL_RESTRICTIONS);
        assertRestricted(false, OTHER_RESTRICTIONS);
        assertFalse(dpm.isUninstallBlocked(admin, ME));
        assertHidden(false, HIDDEN);
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void releaseUndoesApply() throws Exception {
        apply();
        assertTrue(device.call("Kiosk.release {}").getBoolean("success"));

        assertReleased();
        assertTrue(storedHidden().isEmpty());
        JSONObject status = status();
        assertFalse(status.getBoolean("lockTask") || status.getBoolean("restricted"));
    }

    @Test
    public void allowInstallTemporarilyLiftsOnlyInstallRestrictionsAndLeavesLockTask() throws Exception {
        apply();
        assertTrue(device.call("Kiosk.allowInstallTemporarily {}").getBoolean("success"));

        assertRestricted(false, INSTALL_RESTRICTIONS);
        assertRestricted(true, OTHER_RESTRICTIONS);
        assertHidden(true, HIDDEN);
        // The three lock-task packages stay in place, yet status now reports lockTask as false.
        assertEquals(3, dpm.getLockTaskPackages(admin).length);
        assertFalse(status().getBoolean("lockTask"));
    }

    @Test
    public void removeDeviceOwnerReleasesFirst() throws Exception {
        apply();
        // removeDeviceOwner leaves the same released state that release does.
        assertTrue(device.call("Kiosk.removeDeviceOwner {}").getBoolean("success"));

        assertReleased();
    }

    @Test
    public void withoutDeviceOwnerApplyIsRefusedAndReleaseDoesNothing() throws Exception {
        // Another component becomes the device owner, so this app is no longer one. apply is then
        // refused with NOT_DEVICE_OWNER and changes nothing, while release still reports success.
        shadowOf(dpm).setDeviceOwner(new ComponentName("com.other.mdm", "com.other.mdm.Admin"));

        assertFalse(status().getBoolean("isDeviceOwner"));
        JSONObject refused = apply();
        assertFalse(refused.getBoolean("success"));
        assertEquals("NOT_DEVICE_OWNER", refused.getJSONObject("error").getString("message"));
        assertRestricted(false, INSTALL_RESTRICTIONS);
        assertTrue(device.call("Kiosk.release {}").getBoolean("success"));
    }
}
