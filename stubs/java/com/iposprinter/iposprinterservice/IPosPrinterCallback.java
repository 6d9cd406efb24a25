/*
 * Stand-in for the iPOS printer vendor's AIDL callback interface (not published): the two results
 * PosPrinterPlugin's callback overrides. Its Stub serves binders within this process only.
 */
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    /**
     * Lacks AIDL's onTransact; only in-process calls arrive.
     */
    abstract class Stub extends Binder implements IPosPrinterCallback {
        public Stub() {
            attachInterface(this, IPosPrinterCallback.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
