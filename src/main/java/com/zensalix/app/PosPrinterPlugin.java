/*
 * Exposes a Capacitor plugin for reporting printer-related hardware and for printing through two
 * integrated printer services. `probe` builds one JSON report from build properties, candidate
 * service packages, installed package names, bonded Bluetooth devices and `/dev` nodes.
 * `iposPrint` and `senraisePrint` walk the same `ops` array and turn each entry into calls on a
 * bound service. `senraisePrintBitmap` prints one decoded image. `bindIpos` and `bindSenraise`
 * cache each service proxy in a field that only the matching `ServiceConnection` sets. They block
 * on a latch until the connection arrives, and they record that a bind was requested so
 * `handleOnDestroy` can unbind.
 */
package com.zensalix.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import recieptservice.com.recieptservice.PrinterInterface;

/**
 * Integrated thermal receipt printing + hardware discovery.
 *
 * Supported integrations:
 *  - com.iposprinter.iposprinterservice — service bound via intent action + package.
 *  - recieptservice.com.recieptservice (SENRAISE) — service bound by class name.
 *
 * `probe()` reports the device, the known candidate services, every installed
 * package whose name looks like a printer, bonded Bluetooth devices and
 * serial-port device nodes.
 */
@CapacitorPlugin(name = "PosPrinter")
public class PosPrinterPlugin extends Plugin {

    private static final String SENRAISE_PACKAGE = "recieptservice.com.recieptservice";
    /**
     * Fully qualified class name, used with `setClassName` both in `probe` and in `bindSenraise`,
     * so the two always target the same component.
     */
    private static final String SENRAISE_SERVICE = SENRAISE_PACKAGE + ".service.PrinterService";
    private static final String IPOS_PACKAGE = "com.iposprinter.iposprinterservice";
    /**
     * Action string that `bindIpos` and the `probe` loop pair with `setPackage(IPOS_PACKAGE)` to
     * resolve the service.
     */
    private static final String IPOS_ACTION = IPOS_PACKAGE + ".IPosPrintService";

    // {label, package, action-or-null} candidate services to probe
    private static final String[][] KNOWN_SERVICES = new String[][]{
            {"ipos", IPOS_PACKAGE, IPOS_ACTION},
            {"sunmi", "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"},
            {"imin", "com.imin.printerservice", null},
            {"recieptservice", SENRAISE_PACKAGE, null},
            {"senraise", "com.senraise.printer", null},
    };

    /**
     * `probe` uses this with `find()`, so a match anywhere in the name counts. For example,
     * `x.pos.y` matches through `pos\.` and `a.printer` matches through `print`, while `a.pos`
     * does not match because the dot is required.
     */
    private static final Pattern PRINTER_PACKAGE = Pattern.compile(
            "print|ipos|woyou|sunmi|imin|senraise|telpo|nexgo|urovo|topwise|jicai|reciept|receipt|thermal|posapi|pos\\.",
            Pattern.CASE_INSENSITIVE);

    /**
     * Cache read by `bindSenraise`; it is null until `onServiceConnected` runs and again after a
     * disconnect.
     */
    private PrinterInterface senraiseService;
    private IPosPrinterService iposService;
    /**
     * A fresh latch is created on every bind attempt, and the connection callback counts it down;
     * before the first attempt it is null, hence the null checks in the callbacks.
     */
    private CountDownLatch senraiseLatch;
    private CountDownLatch iposLatch;
    // Set once bindService has been asked, bound or not; the binding is released in handleOnDestroy.
    private boolean senraiseBindRequested;
    private boolean iposBindRequested;

    /**
     * Its callbacks are the only writers of `senraiseService` besides the initial null.
     */
    private final ServiceConnection senraiseConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            senraiseService = PrinterInterface.Stub.asInterface(service);
            // Releases the thread waiting in `bindSenraise`; counting down with no waiter has no
            // effect.
            if (senraiseLatch != null) senraiseLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the cache makes the next print call rebind instead of reusing the dead
            // proxy.
            senraiseService = null;
        }
    };

    private final ServiceConnection iposConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same pattern as the Senraise connection: store the proxy, then wake the waiting
            // `bindIpos`.
            iposService = IPosPrinterService.Stub.asInterface(service);
            if (iposLatch != null) iposLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iposService = null;
        }
    };

    /** Reports everything resolvable for a printer integration. */
    @PluginMethod
    public void probe(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        JSObject result = new JSObject();

        JSObject device = new JSObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("device", Build.DEVICE);
        device.put("product", Build.PRODUCT);
        device.put("hardware", Build.HARDWARE);
        device.put("sdk", Build.VERSION.SDK_INT);
        result.put("device", device);

        JSObject services = new JSObject();
        // Every candidate gets `installed`, but only entries with an action (ipos, sunmi) get
        // `resolvable` here; the others have no such key unless patched below.
        for (String[] cand : KNOWN_SERVICES) {
            JSObject svc = new JSObject();
            svc.put("installed", isInstalled(pm, cand[1]));
            if (cand[2] != null) {
                Intent intent = new Intent(cand[2]);
                intent.setPackage(cand[1]);
                List<ResolveInfo> hits = pm.queryIntentServices(intent, 0);
                svc.put("resolvable", hits != null && !hits.isEmpty());
            }
            services.put(cand[0], svc);
        }
        // The Senraise service is resolved by its explicit class name.
        try {
            Intent intent = new Intent();
            intent.setClassName(SENRAISE_PACKAGE, SENRAISE_SERVICE);
            List<ResolveInfo> hits = pm.queryIntentServices(intent, 0);
            // The loop already created this entry, so only its `resolvable` flag is added. Any
            // failure is swallowed and simply leaves the key out.
            JSObject svc = services.getJSObject("recieptservice");
            if (svc != null) {
                svc.put("resolvable", hits != null && !hits.isEmpty());
                services.put("recieptservice", svc);
            }
        } catch (Exception ignored) {}
        result.put("services", services);

        JSArray printerPkgs = new JSArray();
        try {
            for (PackageInfo pi : pm.getInstalledPackages(0)) {
                // Packages are checked one by one, and a matching name is added once.
                if (PRINTER_PACKAGE.matcher(pi.packageName).find()) {
                    printerPkgs.put(pi.packageName);
                }
            }
        } catch (Exception e) {
            // On failure only the exception's class name is reported, and `printer_packages` keeps
            // whatever was added before the throw.
            result.put("packages_error", e.getClass().getSimpleName());
        }
        result.put("printer_packages", printerPkgs);

        // Bonded Bluetooth devices.
        JSArray btDevices = new JSArray();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means the device has no Bluetooth; `bluetooth_bonded` is then an
            // empty array.
            if (adapter == null) {
                result.put("bluetooth", "no_adapter");
            } else {
                result.put("bluetooth", adapter.isEnabled() ? "on" : "off");
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice d : bonded) {
                        JSObject entry = new JSObject();
                        entry.put("name", d.getName());
                        entry.put("address", d.getAddress());
                        btDevices.put(entry);
                    }
                }
            }
        } catch (SecurityException se) {
            result.put("bluetooth", "permission_denied");
        } catch (Exception e) {
            result.put("bluetooth", "error:" + e.getClass().getSimpleName());
        }
        result.put("bluetooth_bonded", btDevices);

        // Serial-port device nodes with their access: rw, r or -.
        JSArray ports = new JSArray();
        File dev = new File("/dev");
        // `list()` returns null when `/dev` cannot be read, leaving `serial_ports` empty.
        String[] names = dev.list();
        if (names != null) {
            for (String n : names) {
                boolean candidate = n.startsWith("ttyS") || n.startsWith("ttyMT")
                        || n.startsWith("ttyHS") || n.startsWith("ttyUSB")
                        || n.startsWith("printer");
                if (candidate) {
                    File f = new File(dev, n);
                    // The write check comes first, so a writable node is labeled `rw` even if it
                    // is not readable. For example, a read-only `ttyS1` becomes `ttyS1:r`.
                    ports.put(n + (f.canWrite() ? ":rw" : (f.canRead() ? ":r" : ":-")));
                }
            }
        }
        result.put("serial_ports", ports);

        call.resolve(result);
    }

    /**
     * Prints via the iPOS integrated printer service.
     * `ops` is a sequence of operations:
     *   {op:"align", value:"left"|"center"|"right"}
     *   {op:"bold", value:false}
     *   {op:"text", text:"..."}
     *   {op:"qr", content:"...", size:8}
     *   {op:"feed", lines:2}
     */
    @PluginMethod
    public void iposPrint(PluginCall call) {
        // Null when `ops` is absent or not an array; an empty array passes and prints nothing but
        // the final flush.
        JSONArray ops = call.getData().optJSONArray("ops");
        if (ops == null) {
            call.reject("ops_missing");
            return;
        }
        try {
            // May block this call for up to four seconds while the service connects.
            IPosPrinterService printer = bindIpos();
            // Null means `bindService` was refused or no connection arrived before the timeout.
            if (printer == null) {
                call.reject("ipos_unavailable");
                return;
            }
            int status = printer.getPrinterStatus();
            // Only statuses 0 and 4 are accepted; anything else is refused
            if (status != 0 && status != 4) {
                // The code read is echoed in the rejection, e.g. status 1 gives `ipos_status_1`.
                call.reject("ipos_status_" + status);
                return;
            }
            // Every call in this method uses `noopCallback`, so per-command success is never
            // checked; only thrown exceptions reach the catch below.
            printer.printerInit(noopCallback);
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.getJSONObject(i);
                // A missing or unknown `op` yields no matching case and the entry is skipped
                // silently.
                switch (op.optString("op")) {
                    case "align": {
                        String v = op.optString("value", "left");
                        // `center` maps to 1 and `right` to 2; any other value, including a
                        // missing one, maps to 0.
                        int code = "center".equals(v) ? 1
                                : "right".equals(v) ? 2 : 0;
                        printer.setPrinterPrintAlignment(code, noopCallback);
                        break;
                    }
                    case "bold": {
                        // Raw ESC/POS bold toggle (ESC E n); failures are ignored.
                        byte on = (byte) (op.optBoolean("value") ? 1 : 0);
                        try {
                            printer.sendUserCMDData(new byte[]{0x1B, 0x45, on}, noopCallback);
                        } catch (Exception ignored) {}
                        break;
                    }
                    case "text":
                        // Font name and size are fixed for every text entry; the ops cannot change
                        // them.
                        printer.printSpecifiedTypeText(op.optString("text"), "ST",
                                24, noopCallback);
                        break;
                    case "qr":
                        printer.printQRCode(op.optString("content"),
                                Math.max(4, Math.min(12, op.optInt("size", 8))), 1, noopCallback);
                        break;
                    case "feed":
                        // Values of zero or below, or a missing value, feed one line.
                        printer.printerFeedLines(Math.max(1, op.optInt("lines", 1)), noopCallback);
                        break;
                }
            }
            // Runs once after all ops have been queued; the argument is fixed.
            printer.printerPerformPrint(160, noopCallback);
            JSObject retObj = new JSObject();
            // The status returned is the one read before printing, not a post-print reading.
            retObj.put("status", status);
            call.resolve(retObj);
        } catch (Exception e) {
            // This also catches `JSONException` from an `ops` element that is not an object,
            // aborting mid-job after earlier ops were already sent.
            call.reject("ipos_error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Shared by every iPOS call; both callbacks discard their results.
     */
    private final IPosPrinterCallback.Stub noopCallback = new IPosPrinterCallback.Stub() {
        @Override
        public void onRunResult(boolean isSuccess) {}

        @Override
        public void onReturnString(String result) {}
    };

    /**
     * Prints a receipt from an ordered list of operations, e.g.:
     *   [{op:"text", text:"..."}, {op:"bold", value:true}, {op:"align", value:"center"},
     *    {op:"qr", content:"..."}, {op:"feed", lines:3}]
     */
    @PluginMethod
    public void senraisePrint(PluginCall call) {
        JSONArray ops = call.getData().optJSONArray("ops");
        if (ops == null) {
            call.reject("ops_missing");
            return;
        }
        try {
            PrinterInterface printer = bindSenraise();
            if (printer == null) {
                call.reject("senraise_unavailable");
                return;
            }
            // Failures of setup calls are ignored so printing is still attempted; 24 is the base
            // text size for the whole job.
            try { printer.beginWork(); } catch (Exception ignored) {}
            try { printer.setTextSize(24f); } catch (Exception ignored) {}
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.getJSONObject(i);
                switch (op.optString("op")) {
                    case "align":
                        String v = op.optString("value", "left");
                        // Same mapping as in `iposPrint`: center 1, right 2, otherwise 0.
                        int a = "center".equals(v) ? 1 : ("right".equals(v) ? 2 : 0);
                        printer.setAlignment(a);
                        break;
                    case "bold":
                        // Unlike `iposPrint`, bold goes through the service's own method, and
                        // failures here abort the job.
                        printer.setTextBold(op.optBoolean("value"));
                        break;
                    case "text":
                        printer.printText(op.optString("text"));
                        break;
                    case "qr":
                        printer.printQRCode(op.optString("content"),
                                Math.max(4, Math.min(12, op.optInt("size", 8))), 1);
                        break;
                    case "feed":
                        printer.nextLine(Math.max(1, op.optInt("lines", 1)));
                        break;
                }
            }
            // Three lines are always fed after the ops, on top of any `feed` entries.
            printer.nextLine(3);
            try { printer.endWork(); } catch (Exception ignored) {}
            JSObject ret = new JSObject();
            String version = null;
            // The version stays null if the query fails, so that failure does not turn a completed
            // print into a rejection.
            try { version = printer.getServiceVersion(); } catch (Exception ignored) {}
            ret.put("version", version);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("senraise_error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Prints a pre-rendered, base64-encoded bitmap, centered.
     */
    @PluginMethod
    public void senraisePrintBitmap(PluginCall call) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("bitmap_missing");
            return;
        }
        try {
            // Invalid base64 throws `IllegalArgumentException`, which the outer catch reports as a
            // `senraise_error`. Decoding happens before binding, so bad input never triggers a
            // bind.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) {
                call.reject("bitmap_decode_failed");
                return;
            }
            PrinterInterface printer = bindSenraise();
            if (printer == null) {
                call.reject("senraise_unavailable");
                return;
            }
            try { printer.beginWork(); } catch (Exception ignored) {}
            // Alignment 1 is the value `senraisePrint` uses for `center`.
            try { printer.setAlignment(1); } catch (Exception ignored) {}
            printer.printBitmap(bmp);
            printer.nextLine(3);
            try { printer.endWork(); } catch (Exception ignored) {}
            JSObject ret = new JSObject();
            // Reports the decoded bitmap's pixel size, letting the caller confirm what was sent.
            ret.put("width", bmp.getWidth());
            ret.put("height", bmp.getHeight());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("senraise_error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    private PrinterInterface bindSenraise() throws InterruptedException {
        // A cached proxy skips binding entirely.
        if (senraiseService != null) return senraiseService;
        Intent intent = new Intent();
        intent.setClassName(SENRAISE_PACKAGE, SENRAISE_SERVICE);
        // The latch must exist before `bindService`, because the callback counts down whichever
        // latch the field holds when it fires.
        senraiseLatch = new CountDownLatch(1);
        // Set even when `bindService` returns false, so `handleOnDestroy` still unbinds this
        // connection.
        senraiseBindRequested = true;
        boolean bound = getContext().bindService(intent, senraiseConnection, Context.BIND_AUTO_CREATE);
        if (!bound) return null;
        // The await result is ignored: after five seconds the method returns whatever the field
        // holds, possibly null.
        senraiseLatch.await(5, TimeUnit.SECONDS);
        return senraiseService;
    }

    private IPosPrinterService bindIpos() throws InterruptedException {
        if (iposService != null) return iposService;
        Intent intent = new Intent(IPOS_ACTION);
        intent.setPackage(IPOS_PACKAGE);
        iposLatch = new CountDownLatch(1);
        iposBindRequested = true;
        boolean bound = getContext().bindService(intent, iposConnection, Context.BIND_AUTO_CREATE);
        if (!bound) return null;
        // Same as `bindSenraise` but with a four-second wait.
        iposLatch.await(4, TimeUnit.SECONDS);
        return iposService;
    }

    /** The bindings are made with the activity's context, so they are released with it. */
    @Override
    protected void handleOnDestroy() {
        // The flags ensure `unbindService` is only called for a connection that was passed to
        // `bindService`.
        if (senraiseBindRequested) getContext().unbindService(senraiseConnection);
        if (iposBindRequested) getContext().unbindService(iposConnection);
    }

    private static boolean isInstalled(PackageManager pm, String pkg) {
        try {
            // `NameNotFoundException` from this lookup is the only signal used for "not
            // installed".
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
