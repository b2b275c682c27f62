// Stand-in for the TSM service SDK (com.unionpay.tsmservice), which no registry serves: the
// callback through which the TSM service answers a request.
package com.unionpay.tsmservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITsmCallback extends IInterface {
    void onResult(Bundle result) throws RemoteException;

    void onError(String errorCode, String errorDesc) throws RemoteException;

    abstract class Stub extends Binder implements ITsmCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
