/*
 * Stand-in for the Senraise printer vendor's AIDL service interface (not published): the methods
 * PosPrinterPlugin calls, with the signatures its calls imply. Stub.asInterface serves binders
 * within this process only (the stand-in printer service runs in the app's process); any other
 * binder gives null, which the plugin reports as unavailable.
 */
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterInterface extends IInterface {
    void beginWork() throws RemoteException;

    void endWork() throws RemoteException;

    void setTextSize(float size) throws RemoteException;

    void setAlignment(int alignment) throws RemoteException;

    void setTextBold(boolean bold) throws RemoteException;

    void printText(String text) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorCorrectionLevel) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    void nextLine(int lines) throws RemoteException;

    String getServiceVersion() throws RemoteException;

    abstract class Stub extends Binder implements PrinterInterface {
        public Stub() {
            attachInterface(this, PrinterInterface.class.getName());
        }

        /**
         * An AIDL-generated Stub wraps a remote binder in a Proxy; this gives null.
         */
        public static PrinterInterface asInterface(IBinder binder) {
            return binder == null ? null
                    : (PrinterInterface) binder.queryLocalInterface(PrinterInterface.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
