/*
 * Gives two time readings that do not depend on the wall clock: monotonic time since boot paired
 * with the boot count, and an absolute GNSS time that also carries elapsed time and boot count so
 * that later snapshots can be related. getGnssTime first tries the system GNSS clock, then falls
 * back to checking permission, hardware and provider state and waiting on the main looper for a
 * GPS fix. An AtomicBoolean shared by the fix listener, the provider-disabled callback, the
 * registration runnable and the timeout runnable makes the first of them the only one to settle
 * the call.
 */
package com.zensalix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Источник независимого времени устройства.
 *
 * Два метода:
 *  • getElapsedRealtime — время с момента загрузки (SystemClock.elapsedRealtime)
 *    + boot_count для детекта ребута между двумя снимками.
 *  • getGnssTime — абсолютное время по GNSS.
 *    Android 10+ (API 29) — SystemClock.currentGnssTimeClock().
 *    Иначе (или если GNSS-часы недоступны) — ожидание GPS-fix через
 *    LocationManager.requestLocationUpdates и его getTime().
 *
 * Для запасного пути нужно разрешение ACCESS_FINE_LOCATION и включённый GPS;
 * иначе вызов отклоняется с кодом ошибки (NO_PERMISSION, GPS_OFF,
 * NO_GPS_HARDWARE, TIMEOUT, MOCK_LOCATION).
 */
@CapacitorPlugin(name = "DeviceClock")
public class DeviceClockPlugin extends Plugin {

    /**
     * Returns -1 when the setting is absent or reading it throws, so -1 means the boot count is
     * unknown.
     */
    private int readBootCount() {
        try {
            return Settings.Global.getInt(
                getContext().getContentResolver(),
                Settings.Global.BOOT_COUNT,
                -1
            );
        } catch (Exception e) { return -1; }
    }

    /**
     * elapsedMs restarts at each boot, so two snapshots can only be compared by subtraction when
     * their bootCount values are equal and not -1.
     */
    @PluginMethod
    public void getElapsedRealtime(PluginCall call) {
        long elapsed = SystemClock.elapsedRealtime();
        int bootCount = readBootCount();
        JSObject out = new JSObject();
        out.put("elapsedMs", elapsed);
        out.put("bootCount", bootCount);
        call.resolve(out);
    }

    @PluginMethod
    public void getGnssTime(PluginCall call) {
        // Defaults to 90,000 ms and is not clamped. With 0, the timeout rejects right after the
        // listener registers, because both runnables run on the main looper in the order they were
        // posted.
        int timeoutMs = call.getInt("timeoutMs", 90_000);
        int bootCount = readBootCount();

        // Android 10+: время из системных GNSS-часов, без ожидания fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Throws when the system has no GNSS time yet, and any exception here falls
                // through to the fix path.
                java.time.Clock clk = SystemClock.currentGnssTimeClock();
                long nowMs = clk.millis();
                JSObject out = new JSObject();
                out.put("gnssMs", nowMs);
                // elapsedMs is read right after the clock, so the caller can place gnssMs on the
                // boot timeline.
                out.put("elapsedMs", SystemClock.elapsedRealtime());
                out.put("bootCount", bootCount);
                out.put("method", "gnss_clock");
                call.resolve(out);
                return;
            } catch (Exception e) {
                // fall to legacy path below
            }
        }

        // Fallback: LocationListener ждёт первый GPS fix и берёт его время.
        if (ContextCompat.checkSelfPermission(getContext(),
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission missing", "NO_PERMISSION");
            return;
        }
        final LocationManager locationManager = (LocationManager)
            getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing manager, no listed GPS provider or no GPS hardware feature all count as no
        // hardware.
        if (locationManager == null
                || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || !getContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_LOCATION_GPS
                )) {
            call.reject("No GPS hardware", "NO_GPS_HARDWARE");
            return;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.reject("GPS is off", "GPS_OFF");
            return;
        }

        // Registration, listener callbacks and the timeout all run on the main thread.
        final Handler handler = new Handler(
            Looper.getMainLooper()
        );
        final AtomicBoolean done = new AtomicBoolean(false);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // Only the first callback wins, and a fix that arrives before removeUpdates takes
                // effect is ignored.
                if (!done.compareAndSet(false, true)) return;
                locationManager.removeUpdates(this);
                // Android 12+: isMock(), раньше — isFromMockProvider().
                boolean isMock = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isMock = loc.isMock();
                } else {
                    isMock = loc.isFromMockProvider();
                }
                // A mock fix rejects the call at once without waiting for another fix, since
                // updates are already removed.
                if (isMock) {
                    call.reject("Mock location", "MOCK_LOCATION");
                    return;
                }
                long nowMs = loc.getTime();
                JSObject out = new JSObject();
                out.put("gnssMs", nowMs);
                // Taken from the fix's own elapsed realtime, so it pairs with the fix time rather
                // than with the moment of the callback. Example: 5,000,000,000 ns gives 5,000 ms.
                out.put("elapsedMs", loc.getElapsedRealtimeNanos() / 1_000_000L);
                out.put("bootCount", bootCount);
                out.put("method", "gps_fix");
                call.resolve(out);
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override
            public void onProviderDisabled(String provider) {
                // If GPS is turned off during the wait, the call rejects at once instead of
                // waiting for the timeout.
                if (!done.compareAndSet(false, true)) return;
                locationManager.removeUpdates(this);
                call.reject("GPS is off", "GPS_OFF");
            }
        };
        handler.post(() -> {
            try {
                // minTime and minDistance of 0 ask for every update, so the first fix arrives as
                // soon as possible.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, listener,
                    Looper.getMainLooper()
                );
            } catch (SecurityException e) {
                // Covers permission being revoked between the earlier check and registration.
                if (done.compareAndSet(false, true)) {
                    call.reject("Location permission missing", "NO_PERMISSION");
                }
            }
        });
        // This runnable is never cancelled; after a success or an earlier reject it still runs,
        // finds done already set, and returns.
        handler.postDelayed(() -> {
            if (!done.compareAndSet(false, true)) return;
            locationManager.removeUpdates(listener);
            call.reject("No GPS fix", "TIMEOUT");
        }, timeoutMs);
    }
}
