package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.zensalix.device.Device;
import com.zensalix.device.IposPrinterStandIn;
import com.zensalix.device.SenraisePrinterStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterPluginTest {
    private static final String OPS = "{\"ops\":[{\"op\":\"align\",\"value\":\"center\"},{\"op\":\"bold\",\"value\":true},"
            + "{\"op\":\"text\",\"text\":\"Total 12.50\"},{\"op\":\"align\",\"value\":\"right\"},"
            + "{\"op\":\"qr\",\"content\":\"r-1\",\"size\":20},{\"op\":\"align\",\"value\":\"middle\"},"
            + "{\"op\":\"qr\",\"content\":\"r-2\",\"size\":1},{\"op\":\"feed\",\"lines\":0},{\"op\":\"cut\"}]}";

    private final Device device = new Device();

    @Before
    public void boot() {
        device.provision();
        device.launch();
    }

    private String rejection(String call) throws Exception {
        JSONObject answer = device.call(call);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void probeReportsServicesPrinterPackagesAndBluetooth() throws Exception {
        // com.example.printhub must appear under printer_packages and com.example.game must not.
        InstalledApps.install("com.example.printhub", 0);
        InstalledApps.install("com.example.game", 0);
        // BLUETOOTH_CONNECT is granted so the plugin may read the adapter's bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(printer).setName("Kitchen printer");
        bluetooth.setBondedDevices(Set.of(printer));

        JSONObject probe = device.call("PosPrinter.probe {}").getJSONObject("data");
        JSONObject services = probe.getJSONObject("services");
        assertEquals("{\"installed\":true,\"resolvable\":true}", services.getJSONObject("ipos").toString());
        assertEquals("{\"installed\":true,\"resolvable\":true}", services.getJSONObject("recieptservice").toString());
        assertEquals("{\"installed\":false,\"resolvable\":false}", services.getJSONObject("sunmi").toString());
        assertEquals("{\"installed\":false}", services.getJSONObject("imin").toString());
        String packages = probe.getJSONArray("printer_packages").toString();
        assertTrue(packages, packages.contains("com.example.printhub") && packages.contains(IposPrinterStandIn.PACKAGE));
        assertFalse(packages, packages.contains("com.example.game"));
        assertEquals("on", probe.getString("bluetooth"));
        assertEquals("[{\"name\":\"Kitchen printer\",\"address\":\"00:11:22:33:AA:BB\"}]",
                probe.getJSONArray("bluetooth_bonded").toString());
        assertEquals(android.os.Build.MODEL, probe.getJSONObject("device").getString("model"));
        // Only the presence of serial_ports is checked, since its contents depend on the host.
        assertTrue(probe.has("serial_ports"));
    }

    @Test
    public void iposPrintMapsEachOpThenPrints() throws Exception {
        assertEquals(0, device.call("PosPrinter.iposPrint " + OPS).getJSONObject("data").getInt("status"));
        // With ipos, bold true arrives as the raw command shown, and text carries "ST 24" before
        // its content. The receipt ends with print 160.
        assertEquals(List.of(List.of("init", "align 1", "cmd 1B 45 01", "text ST 24 Total 12.50", "align 2",
                "qr 12 1 r-1", "align 0", "qr 4 1 r-2", "feed 1", "print 160")), device.ipos.receipts);

        assertEquals("ops_missing", rejection("PosPrinter.iposPrint {}"));
        // A non-zero printer status is refused as ipos_status_ followed by the number. The receipt
        // count staying at 1 shows that no new receipt was recorded.
        device.ipos.status = 3; // e.g. out of paper
        assertEquals("ipos_status_3", rejection("PosPrinter.iposPrint " + OPS));
        assertEquals(1, device.ipos.receipts.size());

        // Destroying the activity must leave no bound service connections.
        device.controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void printersThatCannotBeBoundAreUnavailable() throws Exception {
        // Marking the ipos action and the Senraise component unbindable makes both print calls
        // answer with their *_unavailable message.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IposPrinterStandIn.ACTION);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(SenraisePrinterStandIn.PACKAGE, SenraisePrinterStandIn.SERVICE));
        assertEquals("ipos_unavailable", rejection("PosPrinter.iposPrint " + OPS));
        assertEquals("senraise_unavailable", rejection("PosPrinter.senraisePrint " + OPS));
        device.controller.pause().stop().destroy(); // a failed bind is released too
        // Both failed binds are unbound on destroy, which gives two unbound connections.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void senraisePrintMapsEachOpThenFeedsThreeLines() throws Exception {
        assertEquals(SenraisePrinterStandIn.VERSION,
                device.call("PosPrinter.senraisePrint " + OPS).getJSONObject("data").getString("version"));
        // With Senraise, text size 24.0 is set first, bold is a boolean call, and each receipt
        // ends by feeding 3 lines.
        assertEquals(List.of(List.of("size 24.0", "align 1", "bold true", "text Total 12.50", "align 2",
                "qr 12 1 r-1", "align 0", "qr 4 1 r-2", "feed 1", "feed 3")), device.senraise.receipts);
        assertEquals("ops_missing", rejection("PosPrinter.senraisePrint {}"));
    }

    @Test
    public void senraisePrintBitmapCentresTheDecodedImage() throws Exception {
        // An 8x4 black image is encoded as PNG and then as base64 without line breaks, as the call
        // expects.
        Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        JSONObject size = device.call("PosPrinter.senraisePrintBitmap {\"base64\":\"" + base64 + "\"}").getJSONObject("data");
        assertEquals(8, size.getInt("width"));
        assertEquals(4, size.getInt("height"));
        // The decoded size is reported back, and the image is printed centred and followed by a
        // 3-line feed.
        assertEquals(List.of(List.of("align 1", "bitmap 8x4", "feed 3")), device.senraise.receipts);

        // An empty base64 string gives bitmap_missing, while base64 text that is not an image
        // gives bitmap_decode_failed.
        assertEquals("bitmap_missing", rejection("PosPrinter.senraisePrintBitmap {\"base64\":\"\"}"));
        assertEquals("bitmap_decode_failed", rejection("PosPrinter.senraisePrintBitmap {\"base64\":\"aGVsbG8=\"}"));
    }
}
