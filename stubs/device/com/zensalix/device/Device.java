/*
 * Stand-in for the POS box the app runs on, built on Robolectric (the app's Android host here).
 * It sets the stand-in device up as a deployed box is (Device Owner, usage access, location
 * permission, GNSS clock, a WebView provider, the iPOS and Senraise printers), launches MainActivity
 * as Android's launcher does, and posts the web page's plugin calls to the WebView's androidBridge.
 *
 * As the README's start (main) it reads calls on standard input, one a line, "Plugin.method {json}",
 * and prints each answer (the JSON handed to window.Capacitor.fromNative) and each printed receipt.
 */
package com.zensalix.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.getcapacitor.MessageHandler;
import com.zensalix.app.KioskAdminReceiver;
import com.zensalix.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final long ANSWER_WAIT_MS = 10_000;

    public MainActivity activity;
    public ActivityController<MainActivity> controller;
    public IposPrinterStandIn ipos;
    public SenraisePrinterStandIn senraise;
    private int nextCallbackId = 1;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Device.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The README's start: a provisioned box, MainActivity launched, calls read from standard input. */
    @Test
    public void start() throws Exception {
        provision();
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            int iposPrinted = ipos.receipts.size();
            int senraisePrinted = senraise.receipts.size();
            try {
                System.out.println(call(line));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            printReceipts("ipos", ipos.receipts, iposPrinted);
            printReceipts("senraise", senraise.receipts, senraisePrinted);
        }
    }

    private static void printReceipts(String printer, List<List<String>> receipts, int from) {
        for (int i = from; i < receipts.size(); i++) {
            System.out.println("receipt " + printer + ": " + String.join("; ", receipts.get(i)));
        }
    }

    /** Makes the stand-in device what a deployed box is, before MainActivity launches. */
    public void provision() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A device's BitmapFactory gives null for data that is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // As `dpm set-device-owner com.zensalix.app/.KioskAdminReceiver` does.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, KioskAdminReceiver.class));

        // What the "usage access" settings screen grants.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSystemClock.setGnssTimeAvailable(true);

        ipos = Robolectric.setupService(IposPrinterStandIn.class);
        Intent iposBind = new Intent(IposPrinterStandIn.ACTION).setPackage(IposPrinterStandIn.PACKAGE);
        ComponentName iposService =
                new ComponentName(IposPrinterStandIn.PACKAGE, IposPrinterStandIn.PACKAGE + ".IPosPrinterService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(iposService);
        shadowOf(app.getPackageManager())
                .addIntentFilterForService(iposService, new IntentFilter(IposPrinterStandIn.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(iposBind, iposService, ipos.onBind(iposBind));

        senraise = Robolectric.setupService(SenraisePrinterStandIn.class);
        ComponentName senraiseService = new ComponentName(SenraisePrinterStandIn.PACKAGE, SenraisePrinterStandIn.SERVICE);
        Intent senraiseBind = new Intent().setComponent(senraiseService);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(senraiseService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(senraiseBind, senraiseService,
                senraise.onBind(senraiseBind));
    }

    /** Launches MainActivity as the launcher does and brings it to the foreground. */
    public MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Sends one call, "Plugin.method {json}", as the page's Capacitor runtime does, and returns the
     * answer.
     */
    public JSONObject call(String line) throws Exception {
        return answer(send(line));
    }

    /** Posts one call, "Plugin.method {json}", to the WebView's androidBridge; gives its callbackId. */
    public String send(String line) throws JSONException {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String target = space < 0 ? trimmed : trimmed.substring(0, space);
        int dot = target.indexOf('.');
        if (dot <= 0 || dot == target.length() - 1) {
            throw new IllegalArgumentException("expected Plugin.method {json}: " + line);
        }
        JSONObject options = new JSONObject(space < 0 ? "{}" : trimmed.substring(space + 1));
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", target.substring(0, dot))
                .put("methodName", target.substring(dot + 1))
                .put("options", options);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /**
     * Waits for the answer to a call: the main looper is idled, the device's clock following real
     * time, until the answer is handed to the page or ANSWER_WAIT_MS pass.
     */
    public JSONObject answer(String callbackId) throws Exception {
        String needle = "\"callbackId\":\"" + callbackId + "\"";
        long start = System.currentTimeMillis();
        long deviceStart = SystemClock.uptimeMillis();
        while (System.currentTimeMillis() - start < ANSWER_WAIT_MS) {
            // Robolectric's paused looper leaves the device clock still, unlike a device's, so it
            // is moved on by the time real time has gained: 30 ms real against 20 ms device idles
            // 10 ms.
            long behind = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - deviceStart);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
            String js = webView().getLastEvaluatedJavascript();
            // Only the last evaluated script is read, so the answer must be the newest one handed
            // to the page.
            if (js != null && js.startsWith(FROM_NATIVE) && js.contains(needle)) {
                return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
            }
            Thread.sleep(2);
        }
        throw new IllegalStateException("no answer to call " + callbackId + " within " + ANSWER_WAIT_MS + " ms");
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
