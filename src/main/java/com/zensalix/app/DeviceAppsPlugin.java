/*
 * Exposes device facts to the web layer as Capacitor plugin methods: launchable apps with a system
 * flag and install time, the device model with point-of-sale detection, and per-package usage
 * totals. Each method builds a JSObject and ends each of its paths with a resolve or a reject on
 * the PluginCall. usageAccessGranted and usageStats both depend on hasUsageAccess, which reads the
 * usage-stats app-op. openUsageAccessSettings only opens the screen where access is granted, so
 * callers check access, open settings if needed, check again and only then request statistics.
 */
package com.zensalix.app;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Сборник данных об устройстве:
 *  - listLaunchableApps(): приложения с launcher-иконкой.
 *    system-флаг — системное ли приложение (обновлённые системные не считаются).
 *  - deviceInfo(): printer — установлена ли известная служба печати;
 *    isPos — есть служба печати либо модель/производитель из списков POS.
 *  - usageStats(): статистика использования (время на переднем плане и
 *    число открытий) через UsageStatsManager — нужно спец-разрешение
 *    PACKAGE_USAGE_STATS, выдаётся вручную в настройках
 *    («Доступ к истории использования»).
 *    Проверка — hasUsageAccess/usageAccessGranted, открытие настроек
 *    если не выдано — openUsageAccessSettings.
 */
@CapacitorPlugin(name = "DeviceApps")
public class DeviceAppsPlugin extends Plugin {

    /**
     * Returns { apps: [{pkg, label, system, installedAt}] } in the order the package manager
     * returns launcher activities, with one entry per package.
     */
    @PluginMethod
    public void listLaunchableApps(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

            // An app with several launcher activities shows up several times in the query result;
            // seen.add returns false for a package already emitted, so the first activity of each
            // package supplies its label and the rest are skipped.
            Set<String> seen = new HashSet<>();
            JSArray arr = new JSArray();
            // Наш собственный пакет не показываем.
            String selfPkg = getContext().getPackageName();
            for (ResolveInfo ri : list) {
                // An entry without activity info has no package name to report, so it is skipped.
                if (ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (pkg == null || pkg.equals(selfPkg) || !seen.add(pkg)) continue;
                JSObject o = new JSObject();
                o.put("pkg", pkg);
                CharSequence lbl = ri.loadLabel(pm);
                // If no label loads, the package name stands in as the label.
                o.put("label", lbl != null ? lbl.toString() : pkg);
                // При ошибке getApplicationInfo приложение считается НЕ системным.
                boolean system = false;
                // 0 means the install time could not be read.
                long installedAt = 0L;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    // Example: flags with both FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP set give
                    // false, and FLAG_SYSTEM alone gives true.
                    system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                    // This lookup has its own try, so if it fails installedAt stays 0 and the
                    // system flag already computed is kept.
                    try { installedAt = pm.getPackageInfo(pkg, 0).firstInstallTime; } catch (Exception ignored) {}
                } catch (Exception ignored) {
                }
                o.put("system", system);
                o.put("installedAt", installedAt);
                arr.put(o);
            }
            JSObject r = new JSObject();
            r.put("apps", arr);
            call.resolve(r);
        } catch (Exception e) {
            // Any failure in the query or the loop rejects the whole call, and entries collected
            // so far are discarded.
            call.reject("LIST_FAILED", e);
        }
    }

    // Известные службы печати POS-производителей: наличие любой из них
    // означает, что на устройстве есть встроенный принтер.
    private static final String[] PRINTER_SERVICES = {
        "com.iposprinter.iposprinterservice",
        "woyou.aidlservice.jiuiv5",
        "com.imin.printerservice",
        "recieptservice.com.recieptservice",
        "com.senraise.printer",
    };

    // Модели и производители POS-терминалов — дополнительный признак
    // к наличию службы печати.
    private static final String[] POS_MODELS = {
        "H10S", "Q1", "Q2I", "V2", "V2S", "V2S_GL", "V2_PRO",
        "T2", "P2", "MHT-M3", "POSH5",
    };
    /**
     * Matched as substrings of the upper-cased manufacturer, so a manufacturer string that
     * contains one of these anywhere counts.
     */
    private static final String[] POS_MAKERS = {
        "SUNMI", "IMIN", "SENRAISE", "TELPO", "UROVO", "PAX", "NEWLAND", "CIONTEK",
    };

    /**
     * Resolves {model, manufacturer, printer, isPos}. isPos starts from the printer result and can
     * only be switched on by the model and maker checks, never off.
     */
    @PluginMethod
    public void deviceInfo(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        boolean printer = false;
        for (String pkg : PRINTER_SERVICES) {
            // getPackageInfo throws for a package that is not installed, so the catch moves on to
            // the next name, and the first installed service ends the loop.
            try { pm.getPackageInfo(pkg, 0); printer = true; break; }
            catch (Exception ignored) {}
        }

        // Null Build fields become empty strings so that the upper-casing and prefix checks never
        // see null. An empty model matches no entry.
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String modelUp = model.toUpperCase(Locale.ROOT);
        boolean isPos = printer;
        for (String m : POS_MODELS) {
            // A model matches an entry exactly, or as a prefix followed by a space, dash or
            // underscore. Example: "V2 PRO" and "V2-X" match "V2", while "V20" does not.
            if (modelUp.equals(m) || modelUp.startsWith(m + " ")
                    || modelUp.startsWith(m + "-") || modelUp.startsWith(m + "_")) { isPos = true; break; }
        }
        // Any model starting with POSH5 counts, even with no separator after it, for example
        // "POSH5X".
        if (modelUp.startsWith("POSH5")) isPos = true;
        for (String mk : POS_MAKERS) {
            // Upper-casing with Locale.ROOT keeps the comparison independent of the device
            // language.
            if (maker.toUpperCase(Locale.ROOT).contains(mk)) { isPos = true; break; }
        }

        JSObject r = new JSObject();
        r.put("model", model);
        r.put("manufacturer", maker);
        r.put("printer", printer);
        r.put("isPos", isPos);
        call.resolve(r);
    }

    /**
     * Returns true only when the app-op mode is MODE_ALLOWED. Every other mode gives false, and so
     * does any exception, such as a failed service lookup. On API 29 and later,
     * unsafeCheckOpNoThrow is used in place of the deprecated checkOpNoThrow, with the same op,
     * uid and package.
     */
    private boolean hasUsageAccess() {
        try {
            AppOpsManager appOps =
                    (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOps.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getContext().getPackageName());
            } else {
                @SuppressWarnings("deprecation")
                int legacy = appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getContext().getPackageName());
                mode = legacy;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports only the current state and asks the user for nothing, so it can be called again
     * after the user returns from settings.
     */
    @PluginMethod
    public void usageAccessGranted(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", hasUsageAccess());
        call.resolve(r);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set because the plugin's context may not be an activity. The call
     * resolves once the settings screen starts, not when access is granted.
     */
    @PluginMethod
    public void openUsageAccessSettings(PluginCall call) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("OPEN_FAILED", e);
        }
    }

    @PluginMethod
    public void usageStats(PluginCall call) {
        // Rejects with only a code and no exception when access is missing, before any query runs.
        if (!hasUsageAccess()) {
            call.reject("NO_USAGE_ACCESS");
            return;
        }
        // days is clamped to 1..14 and defaults to 7. Example: 30 becomes 14 and 0 becomes 1.
        int days = Math.max(1, Math.min(14, call.getInt("days", 7)));
        long end = System.currentTimeMillis();
        // Example: 7 days puts start 7 × 86,400,000 = 604,800,000 ms before end. The long cast
        // makes the multiplication use long arithmetic.
        long start = end - (long) days * 24 * 60 * 60 * 1000;
        try {
            UsageStatsManager usm =
                    (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
            // The map is keyed by package name, and each value merges that package's buckets in
            // the window, which is where foreground time comes from.
            Map<String, UsageStats> stats =
                    usm.queryAndAggregateUsageStats(start, end);

            // Открытия: подряд идущие возобновления одного пакета считаются одним.
            Map<String, Integer> launches = new HashMap<>();
            UsageEvents events = usm.queryEvents(start, end);
            // The same Event object is refilled by each getNextEvent call, so its fields are read
            // before the next one.
            UsageEvents.Event ev = new UsageEvents.Event();
            String lastResumed = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(ev);
                // Only resume events are counted, and other event types do not reset lastResumed.
                // So resume A, pause A, resume A counts one open of A, while resume A, resume B,
                // resume A counts two.
                if (ev.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) continue;
                String pkg = ev.getPackageName();
                if (pkg != null && !pkg.equals(lastResumed)) {
                    Integer cur = launches.get(pkg);
                    launches.put(pkg, cur == null ? 1 : cur + 1);
                }
                // lastResumed is updated even for a null package, so a resume without a package
                // breaks a run of the same package.
                lastResumed = pkg;
            }

            JSArray arr = new JSArray();
            // The key sets of both maps are merged, so a package with opens but no aggregated
            // stats is reported, and so is the reverse.
            Set<String> pkgs = new HashSet<>(stats.keySet());
            pkgs.addAll(launches.keySet());
            for (String pkg : pkgs) {
                UsageStats su = stats.get(pkg);
                long ms = su != null ? su.getTotalTimeInForeground() : 0;
                int opens = launches.get(pkg) == null ? 0 : launches.get(pkg);
                // Packages with neither foreground time nor counted opens are left out.
                if (ms <= 0 && opens == 0) continue;
                JSObject o = new JSObject();
                o.put("pkg", pkg);
                o.put("ms", ms);
                o.put("opens", opens);
                arr.put(o);
            }
            JSObject r = new JSObject();
            // Returns the clamped day count, so the caller sees the window that was actually used.
            r.put("days", days);
            r.put("usage", arr);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("USAGE_FAILED", e);
        }
    }
}
