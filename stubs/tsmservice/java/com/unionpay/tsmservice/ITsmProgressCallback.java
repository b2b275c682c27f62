// Stand-in for the TSM service SDK (com.unionpay.tsmservice): progress of an applet download.
package com.unionpay.tsmservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITsmProgressCallback extends IInterface {
    void onProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements ITsmProgressCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
