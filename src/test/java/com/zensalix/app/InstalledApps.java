/*
 * Registers packages with Robolectric's package manager so the plugins under test find other apps
 * on the device. Each package gets the given flags, a fixed first-install time and one
 * MAIN/LAUNCHER activity per label.
 */
package com.zensalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs other apps on the stand-in device, as a box's own apps would be. */
final class InstalledApps {
    private InstalledApps() {}

    /**
     * With no labels the package is installed but has no launcher activity. Activities are named
     * pkg.Launcher0, pkg.Launcher1 and so on, and they share the package's ApplicationInfo so
     * their flags match it. The returned PackageInfo is the same object that was registered.
     */
    static PackageInfo install(String pkg, int flags, String... launcherLabels) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = 1_700_000_000_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        for (int i = 0; i < launcherLabels.length; i++) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = pkg + ".Launcher" + i;
            activity.nonLocalizedLabel = launcherLabels[i];
            activity.applicationInfo = info.applicationInfo;
            packages.addOrUpdateActivity(activity);
            // The MAIN action with the LAUNCHER category is what makes each activity show up in
            // launcher queries.
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
        }
        return info;
    }
}
