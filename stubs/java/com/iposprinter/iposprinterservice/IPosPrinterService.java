/*
 * Stand-in for the iPOS printer vendor's AIDL service interface (not published): the methods
 * PosPrinterPlugin calls, with the signatures its calls imply. Stub.asInterface serves binders
 * within this process only (the stand-in printer service runs in the app's process); any other
 * binder gives null, which the plugin reports as unavailable.
 */
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
    int getPrinterStatus() throws RemoteException;

    void printerInit(IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException;

    void sendUserCMDData(byte[] data, IPosPrinterCallback callback) throws RemoteException;

    void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback)
            throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorCorrectionLevel, IPosPrinterCallback callback)
            throws RemoteException;

    void printerFeedLines(int lines, IPosPrinterCallback callback) throws RemoteException;

    void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        public Stub() {
            attachInterface(this, IPosPrinterService.class.getName());
        }

        /**
         * An AIDL-generated Stub wraps a remote binder in a Proxy; this gives null instead.
         */
        public static IPosPrinterService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IPosPrinterService) binder.queryLocalInterface(IPosPrinterService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
