package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zensalix.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Device device = new Device();

    @Test
    public void startAppliesThemeKeepsScreenOnHoldsWakeLockAndRegistersPlugins() throws Exception {
        device.provision();
        MainActivity activity = device.launch();

        // Reads the style resource ids applied to the theme through Robolectric's theme key by
        // reflection, since the public Theme API does not list them.
        Object themeKey = ReflectionHelpers.callInstanceMethod(activity.getTheme(), "getKey");
        int[] applied = ReflectionHelpers.getField(themeKey, "mResId");
        assertTrue(java.util.Arrays.stream(applied).anyMatch(id -> id == R.style.AppTheme));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("zensalix:vendor_pos", shadowOf(wakeLock).getTag());
        // One call per plugin, each of which must succeed, which shows every plugin was
        // registered.
        for (String call : new String[] {"Kiosk.status", "DeviceApps.deviceInfo", "DeviceClock.getElapsedRealtime",
                "PosPrinter.probe"}) {
            assertTrue(call, device.call(call + " {}").getBoolean("success"));
        }
        // Recreating destroys the old activity, which must release its wake lock while the new
        // instance acquires and holds a fresh one.
        device.controller.recreate(); // e.g. a configuration change
        assertFalse(wakeLock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private SharedPreferences meta() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zensalix_meta", Context.MODE_PRIVATE);
    }

    /** Launches with WebView caches on disk and apk_version stored as given; counts the caches kept. */
    private int cachesKeptByLaunchWithStoredVersion(int storedVersion) {
        Context app = RuntimeEnvironment.getApplication();
        File data = new File(app.getApplicationInfo().dataDir);
        File[] caches = {new File(data, "app_webview/Default/Cache"), new File(data, "app_webview/Default/Code Cache"),
                new File(app.getCacheDir(), "WebView")};
        // mkdirs returns true only if the directories did not exist before. The nested js
        // directory makes each cache a non-empty tree, so wiping it means deleting its contents
        // too.
        for (File cache : caches) assertTrue(new File(cache, "js").mkdirs());
        // commit writes synchronously, so the stored version is in place before launch reads it.
        meta().edit().putInt("apk_version", storedVersion).commit();
        device.provision();
        device.launch();
        return (int) java.util.Arrays.stream(caches).filter(File::exists).count();
    }

    @Test
    public void newVersionCodeWipesWebViewCachesOnce() {
        // A stored 0 differs from the version code, so all three caches are removed and
        // apk_version becomes 1. A later launch then sees a match and keeps its caches.
        assertEquals(0, cachesKeptByLaunchWithStoredVersion(0));
        assertEquals(1, meta().getInt("apk_version", 0));
    }

    @Test
    public void sameVersionCodeKeepsWebViewCaches() {
        // A stored 1 matches the version code, so all three caches survive the launch.
        assertEquals(3, cachesKeptByLaunchWithStoredVersion(1));
    }

    private void dispatch(View decor, Insets bars) {
        ViewCompat.dispatchApplyWindowInsets(decor,
                new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build());
        // Idling the main looper runs whatever the inset handling posted, including the JavaScript
        // evaluation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the WebView the window rectangle [top, bottom), then dispatches system-bar insets. */
    private String safeArea(MainActivity activity, int top, int bottom, Insets bars) {
        WebView webView = activity.getBridge().getWebView();
        View decor = activity.getWindow().getDecorView();
        dispatch(decor, bars); // lets the window lay out for these bars first
        int[] inWindow = new int[2];
        webView.getLocationInWindow(inWindow);
        // parentTop is the parent's top in window coordinates. Subtracting it turns the wanted
        // window rectangle into layout bounds relative to the parent.
        int parentTop = inWindow[1] - webView.getTop();
        webView.setLeft(0);
        webView.setRight(decor.getWidth());
        webView.setTop(top - parentTop);
        webView.setBottom(bottom - parentTop);
        // The second dispatch makes the insets be measured against the new WebView bounds.
        dispatch(decor, bars);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void systemBarInsetsReachTheWebViewAsCssInDpCutToItsRectangle() {
        device.provision();
        MainActivity activity = device.launch();
        int height = activity.getWindow().getDecorView().getHeight();
        // At xhdpi one dp is 2 px, so bars of 10, 48, 20 and 96 px become 5, 24, 10 and 48 dp for
        // left, top, right and bottom.
        Insets bars = Insets.of(10, 48, 20, 96);

        // Full height: both bars overlap the WebView.
        String css = safeArea(activity, 0, height, bars);
        assertTrue(css, css.contains("'--sat','24px'") && css.contains("'--sab','48px'"));
        assertTrue(css, css.contains("'--sal','5px'") && css.contains("'--sar','10px'"));
        // Below the status bar and above the navigation bar: those edges give 0.
        css = safeArea(activity, 48, height - 96, bars);
        assertTrue(css, css.contains("'--sat','0px'") && css.contains("'--sab','0px'"));
        // Partly under the status bar: only the overlap counts.
        css = safeArea(activity, 20, height, bars);
        assertTrue(css, css.contains("'--sat','14px'"));
    }
}
