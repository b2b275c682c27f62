package com.unionpay.blepayservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.unionpay.tsmservice.ITsmCallback;

/**
 * Hands a TSM answer to the screen's handler: MSG_RESULT with the result Bundle (keys
 * KEY_ERROR_CODE and KEY_RESULT), or MSG_ERROR with the error as "code:desc".
 */
public class TsmCallback extends ITsmCallback.Stub {
    private final int id;
    private final Handler handler;

    public TsmCallback(int id, Handler handler) {
        this.id = id;
        this.handler = handler;
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        handler.sendMessage(handler.obtainMessage(TConstant.MSG_RESULT, id, 0, result));
    }

    @Override
    public void onError(String errorCode, String errorDesc) throws RemoteException {
        handler.sendMessage(handler.obtainMessage(TConstant.MSG_ERROR, id, 0, errorCode + ":" + errorDesc));
    }
}
