/*
 * Serves binder transmit requests by passing each command APDU to the shared CardReaderManager and
 * returning its response bytes, logging both directions in hex. close always answers 0 and
 * isClosed always false, so callers never see this channel as closed.
 */
package com.unionpay.blepayservice;

import android.content.Context;
import android.util.Log;

import com.melnerio.bellamy.blereader.card.CardReaderManager;
import com.melnerio.bellamy.blereader.util.DialogUtil;

import java.util.ArrayList;

public class BLETransCMDServiceImp extends IBLETransCMDService.Stub
{

    private static final String TAG = BLETransCMDServiceImp.class.getSimpleName();
    private final Context context;

    public BLETransCMDServiceImp(Context context)
    {
        this.context = context;
    }

    @Override
    public int close() {
        return 0;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public byte[] transmit(byte[] commandAPDU) {
        Log.i(TAG, "TSM call transmit");
        Log.i(TAG, "-->" + DialogUtil.bytesToHex(commandAPDU));

        // Bridges to the reader's byte-list API with DialogUtil conversions both ways, passing 10
        // * 1000 as the wait value.
        ArrayList<Byte> result = CardReaderManager.getInstance(context).processData(DialogUtil.toByteList(commandAPDU), 10 * 1000);

        Log.i(TAG, "<--" + DialogUtil.toHexString(result));
        return DialogUtil.toByteArray(result);
    }
}
