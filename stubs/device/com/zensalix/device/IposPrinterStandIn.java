/*
 * Stand-in for the iPOS integrated printer (package com.iposprinter.iposprinterservice, bound by the
 * action com.iposprinter.iposprinterservice.IPosPrintService), a device the Robolectric host lacks.
 * It keeps what it is asked to print, in order, and hands each performed print on as a receipt.
 */
package com.zensalix.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.ArrayList;
import java.util.List;

/**
 * Records print calls as text instead of printing: each call adds an entry to the current job and
 * reports success to its callback at once, printerInit starts a fresh job, and printerPerformPrint
 * files the job as a receipt; getPrinterStatus returns the status field, whatever the device's
 * state.
 */
public class IposPrinterStandIn extends Service {
    public static final String PACKAGE = "com.iposprinter.iposprinterservice";
    public static final String ACTION = PACKAGE + ".IPosPrintService";

    /** The printer's status: 0 is ready. */
    public int status = 0;
    public final List<List<String>> receipts = new ArrayList<>();
    private List<String> job = new ArrayList<>();

    private final IPosPrinterService.Stub binder = new IPosPrinterService.Stub() {
        @Override
        public int getPrinterStatus() {
            return status;
        }

        @Override
        public void printerInit(IPosPrinterCallback callback) throws RemoteException {
            job = new ArrayList<>();
            done(callback, "init");
        }

        @Override
        public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException {
            done(callback, "align " + alignment);
        }

        @Override
        public void sendUserCMDData(byte[] data, IPosPrinterCallback callback) throws RemoteException {
            StringBuilder hex = new StringBuilder("cmd");
            for (byte b : data) hex.append(String.format(" %02X", b));
            done(callback, hex.toString());
        }

        @Override
        public void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback)
                throws RemoteException {
            done(callback, "text " + typeface + " " + fontSize + " " + text);
        }

        @Override
        public void printQRCode(String data, int moduleSize, int errorCorrectionLevel, IPosPrinterCallback callback)
                throws RemoteException {
            done(callback, "qr " + moduleSize + " " + errorCorrectionLevel + " " + data);
        }

        @Override
        public void printerFeedLines(int lines, IPosPrinterCallback callback) throws RemoteException {
            done(callback, "feed " + lines);
        }

        @Override
        public void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException {
            done(callback, "print " + feedLines);
            receipts.add(job);
            job = new ArrayList<>();
        }
    };

    private void done(IPosPrinterCallback callback, String entry) throws RemoteException {
        job.add(entry);
        callback.onRunResult(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
