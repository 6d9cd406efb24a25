/*
 * Stand-in for the Senraise integrated printer (recieptservice.com.recieptservice/.service.PrinterService,
 * bound by class name), a device the Robolectric host lacks. It keeps what it is asked to print, in
 * order, and hands each finished job (beginWork to endWork) on as a receipt.
 */
package com.zensalix.device;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import recieptservice.com.recieptservice.PrinterInterface;

/**
 * Records print calls as text instead of printing: each call adds an entry to the current job,
 * beginWork starts a fresh job and endWork files it as a receipt; getServiceVersion always returns
 * VERSION.
 */
public class SenraisePrinterStandIn extends Service {
    public static final String PACKAGE = "recieptservice.com.recieptservice";
    public static final String SERVICE = PACKAGE + ".service.PrinterService";
    public static final String VERSION = "1.0";

    public final List<List<String>> receipts = new ArrayList<>();
    private List<String> job = new ArrayList<>();

    private final PrinterInterface.Stub binder = new PrinterInterface.Stub() {
        @Override
        public void beginWork() {
            job = new ArrayList<>();
        }

        @Override
        public void endWork() {
            receipts.add(job);
            job = new ArrayList<>();
        }

        @Override
        public void setTextSize(float size) {
            job.add("size " + size);
        }

        @Override
        public void setAlignment(int alignment) {
            job.add("align " + alignment);
        }

        @Override
        public void setTextBold(boolean bold) {
            job.add("bold " + bold);
        }

        @Override
        public void printText(String text) {
            job.add("text " + text);
        }

        @Override
        public void printQRCode(String data, int moduleSize, int errorCorrectionLevel) {
            job.add("qr " + moduleSize + " " + errorCorrectionLevel + " " + data);
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            job.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void nextLine(int lines) {
            job.add("feed " + lines);
        }

        @Override
        public String getServiceVersion() {
            return VERSION;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
