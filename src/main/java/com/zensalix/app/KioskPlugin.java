package com.zensalix.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Device-Owner kiosk lockdown. Requires the app to be provisioned as Device
 * Owner (adb shell dpm set-device-owner com.zensalix.app/.KioskAdminReceiver).
 *
 *   - no_install_apps / no_install_unknown_sources / no_factory_reset / ...
 *   - uninstall-block this app
 *   - setLockTaskPackages(whitelist) so LockTask can't escape to anything else
 *   - setApplicationHidden(...) on launcher-visible, non-whitelisted apps
 *     (core system apps are skipped) plus the Play Store.
 *
 * The set of hidden packages is stored in SharedPreferences so it can be
 * undone on release.
 */
@CapacitorPlugin(name = "Kiosk")
public class KioskPlugin extends Plugin {

    private static final String PREFS = "zensalix_kiosk";
    private static final String KEY_HIDDEN = "hidden_pkgs";

    // Packages that always stay in the LockTask whitelist and are never hidden.
    private static final String[] ALWAYS_ALLOWED = {
        "com.android.settings",
    };

    // Restrictions applied in apply().
    private static final String[] RESTRICTIONS = {
        UserManager.DISALLOW_INSTALL_APPS,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_ADD_USER,
    };

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName admin() {
        return new ComponentName(getContext(), KioskAdminReceiver.class);
    }

    private boolean isOwner() {
        try {
            return dpm().isDeviceOwnerApp(getContext().getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean lockTaskActive() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } catch (Exception e) {
            return false;
        }
    }

    // ── status ─────────────────────────────────────────────────────────────

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        boolean owner = isOwner();
        r.put("isDeviceOwner", owner);
        r.put("lockTask", lockTaskActive());
        boolean restricted = false;
        if (owner) {
            try {
                UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
                restricted = um.getUserRestrictions().getBoolean(UserManager.DISALLOW_INSTALL_APPS, false);
            } catch (Exception e) { /* ignore */ }
        }
        r.put("restricted", restricted);
        call.resolve(r);
    }

    private Set<String> readHidden() {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new HashSet<>(p.getStringSet(KEY_HIDDEN, new HashSet<>()));
    }

    private void writeHidden(Set<String> s) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_HIDDEN, s).apply();
    }

    // ── apply ──────────────────────────────────────────────────────────────

    @PluginMethod
    public void apply(PluginCall call) {
        if (!isOwner()) { call.reject("NOT_DEVICE_OWNER"); return; }
        try {
            DevicePolicyManager dpm = dpm();
            ComponentName admin = admin();
            String me = getContext().getPackageName();

            // Whitelist: this app, the always-allowed packages and whatever the
            // caller passes in "allowed".
            Set<String> whitelist = new HashSet<>();
            whitelist.add(me);
            for (String s : ALWAYS_ALLOWED) whitelist.add(s);
            JSArray allowedFromCaller = call.getArray("allowed", new JSArray());
            for (int i = 0; i < allowedFromCaller.length(); i++) {
                String pkg = allowedFromCaller.optString(i, "");
                if (!pkg.isEmpty()) whitelist.add(pkg);
            }

            // 1) Restrictions.
            for (String r : RESTRICTIONS) dpm.addUserRestriction(admin, r);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Blocks installs from unknown sources at the whole-device level.
                dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
            }

            // 2) Block own uninstall.
            dpm.setUninstallBlocked(admin, me, true);

            // 3) Hide launcher-visible apps we don't want seen.
            PackageManager pm = getContext().getPackageManager();
            Intent launch = new Intent(Intent.ACTION_MAIN, null);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = pm.queryIntentActivities(launch, 0);
            Set<String> hidden = readHidden();
            for (ResolveInfo ri : launchables) {
                if (ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (pkg == null || whitelist.contains(pkg)) continue;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    // Skip system core apps entirely — hiding them risks a soft
                    // brick. Play Store (below) is the one exception.
                    if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) continue;
                } catch (Exception e) { /* ignore */ }
                if (dpm.setApplicationHidden(admin, pkg, true)) hidden.add(pkg);
            }
            // Ensure Play Store is hidden even if it doesn't declare a launcher
            // activity or hides its launcher icon.
            if (dpm.setApplicationHidden(admin, "com.android.vending", true)) hidden.add("com.android.vending");
            writeHidden(hidden);

            // 4) LockTask whitelist — pins to our app even after multitask.
            dpm.setLockTaskPackages(admin, whitelist.toArray(new String[0]));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setLockTaskFeatures(admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                    | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                    | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD);
            }
            // Start LockTask on our own activity right away if it isn't active.
            Activity act = getActivity();
            if (act != null && !lockTaskActive()) {
                act.runOnUiThread(() -> {
                    try { act.startLockTask(); } catch (Exception ignored) {}
                });
            }

            JSObject out = new JSObject();
            out.put("hidden", hidden.size());
            call.resolve(out);
        } catch (Exception e) {
            call.reject("APPLY_FAILED", e);
        }
    }

    // ── release ────────────────────────────────────────────────────────────

    private void releaseInternal(boolean removeAdmin) {
        DevicePolicyManager dpm = dpm();
        ComponentName admin = admin();
        for (String r : RESTRICTIONS) {
            try { dpm.clearUserRestriction(admin, r); } catch (Exception ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY); }
            catch (Exception ignored) {}
        }
        try { dpm.setUninstallBlocked(admin, getContext().getPackageName(), false); } catch (Exception ignored) {}
        for (String pkg : readHidden()) {
            try { dpm.setApplicationHidden(admin, pkg, false); } catch (Exception ignored) {}
        }
        if (!removeAdmin) writeHidden(new HashSet<>());
        // Exit LockTask so the app no longer traps the user.
        Activity act = getActivity();
        if (act != null && lockTaskActive()) {
            act.runOnUiThread(() -> {
                try { act.stopLockTask(); } catch (Exception ignored) {}
            });
        }
        try { dpm.setLockTaskPackages(admin, new String[0]); } catch (Exception ignored) {}
    }

    @PluginMethod
    public void release(PluginCall call) {
        if (!isOwner()) { call.resolve(); return; }
        try {
            releaseInternal(false);
            call.resolve();
        } catch (Exception e) {
            call.reject("RELEASE_FAILED", e);
        }
    }

    // Lifts only the install-related restrictions and leaves LockTask,
    // without giving up Device Owner.
    @PluginMethod
    public void allowInstallTemporarily(PluginCall call) {
        if (!isOwner()) { call.resolve(); return; }
        try {
            DevicePolicyManager dpm = dpm();
            ComponentName admin = admin();
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS);
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
            }
            // Step out of LockTask so other apps are usable.
            Activity act = getActivity();
            if (act != null && lockTaskActive()) {
                act.runOnUiThread(() -> {
                    try { act.stopLockTask(); } catch (Exception ignored) {}
                });
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("ALLOW_INSTALL_FAILED", e);
        }
    }

    // Full teardown — removes all kiosk state AND relinquishes device-owner.
    @PluginMethod
    public void removeDeviceOwner(PluginCall call) {
        if (!isOwner()) { call.resolve(); return; }
        try {
            releaseInternal(false);
            dpm().clearDeviceOwnerApp(getContext().getPackageName());
            call.resolve();
        } catch (Exception e) {
            call.reject("REMOVE_FAILED", e);
        }
    }
}
