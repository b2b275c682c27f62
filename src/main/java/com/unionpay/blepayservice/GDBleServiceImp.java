/*
 * Implements the remote secure-element service on the shared CardReaderManager, turning its
 * replies into the int codes, hex strings or Channel that the binder interface returns. init
 * switches secure mode on when a session exists. openLogicChannel wraps the given AID in a select
 * command and returns a Channel tied to the transmit service. closeLogicChannel switches secure
 * mode off, and bleSEStatus reports session and mode as a four-character code.
 */
package com.unionpay.blepayservice;

import android.content.Context;
import android.util.Log;

import com.melnerio.bellamy.blereader.card.CardReaderManager;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.ble.exception.BandException;

import java.util.ArrayList;

public class GDBleServiceImp extends IBLEService.Stub
{

    private static final String TAG = GDBleServiceImp.class.getSimpleName();
    private final Context context;
    private CardReaderManager mCore;
    /**
     * Created once in the constructor and handed to every Channel that openLogicChannel returns,
     * so later APDUs on that channel reach transmit.
     */
    IBLETransCMDService bleTransCMDService = null;

    public GDBleServiceImp(Context context)
    {
        this.context = context;
        this.mCore = CardReaderManager.getInstance(context);
        bleTransCMDService = new BLETransCMDServiceImp(context);
    }

    /**
     * 获取芯片硬件信息
     */
    @Override
    public String getCPLCInfo() {
        Log.v(TAG, "begin. getCPLCInfo call from TSM");

        // Two select commands run first. Their replies are only logged; only the reply to the
        // third command is parsed.
        ArrayList<Byte> cmd = DialogUtil.hexToByteList("00A4040010A0000003330053440121561126241000");

        Log.i(TAG, "-->" + DialogUtil.toHexString(cmd));
        ArrayList<Byte> result = mCore.processData(cmd, 3000);
        Log.i(TAG, "<--" + DialogUtil.toHexString(result));

        cmd = DialogUtil.hexToByteList("00A4040010A0000003330101020003090000040000");
        Log.i(TAG, "-->" + DialogUtil.toHexString(cmd));
        result = mCore.processData(cmd, 3000);
        Log.i(TAG, "<--" + DialogUtil.toHexString(result));

        cmd = DialogUtil.hexToByteList("80ca9F7f00"); // 获取CPLC信息

        Log.i(TAG, "-->" + DialogUtil.toHexString(cmd));

        result = mCore.processData(cmd, 3000);

        Log.i(TAG, "<--" + DialogUtil.toHexString(result));

        Log.v("end.", "end.");

        return getCPLCValue(result);
    }

    @Override
    public String getBTCInfo() {
        Log.v(TAG, "begin. call getBTCInfo from TSM");
        // Renders readInfo's reply in hex and upper-cases any lowercase ff, so callers get FF for
        // those bytes.
        String btcInfo = DialogUtil.toHexString(this.mCore.readInfo(3000));
        if(btcInfo.contains("ff")) {
            btcInfo = btcInfo.replace("ff", "FF");
        }
        Log.d(TAG, "btcinfo :" + btcInfo);
        return btcInfo;
    }

    @Override
    public int init()
    {
        Log.v(TAG, "TSM Init");

        // Returns 0 only when a session exists and isSecureMode reads true after the switch
        // attempt. A thrown BandException is logged, and the mode is then checked directly instead
        // of relying on seOn.
        if (mCore.isInSession())
        {
            boolean seOn = false;
            try {
                seOn = mCore.setSecureMode(true, 3000);
            } catch (BandException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "seOn : " + seOn);

            if (mCore.isSecureMode()) {
                try {
                    mCore.readData(3000);
                } catch (BandException e) {e.printStackTrace();}
                return 0;
            }
        }

        return -1;
    }

    @Override
    public String bleSEStatus()
    {
        Log.v(TAG, "bleSEStatus");
        String res = null;
        // 0101 means a session with secure mode on, 0000 no session, and 0100 a session with
        // secure mode off.
        if (mCore.isInSession() && mCore.isSecureMode())
        {
            res = "0101";
        }
        else if(!mCore.isInSession())
        {
           res = "0000"; //没有连接

        }else
        {
            res = "0100"; //关闭状态
        }

        Log.v(TAG, res);
        return res;
    }

    @Override
    public Channel openLogicChannel(byte[] aids)
    {
        Log.v(TAG, "begin. call from TSM aid:"+aids);
        // Builds a select-by-name command: header 00 A4 04 00, a length byte, the AID and a
        // trailing 00. A 7-byte AID gives a 13-byte array with length byte 07.
        byte[] aid = new byte[5 + aids.length + 1];
        aid[0] = 0x00;
        aid[1] = (byte)0xA4;
        aid[2] = 0x04;
        aid[3] = 0x00;
        aid[4] = (byte)(aids.length & 0xFF);
        System.arraycopy(aids, 0, aid, 5, aids.length);
        aid[aid.length - 1] = 0x00;
        Log.d(TAG, "打开逻辑通到se on : " + mCore.isSecureMode());
        ArrayList<Byte> result = mCore.processData(DialogUtil.toByteList(aid), 3000);
        // The channel number is always 0, and the hex select reply becomes the channel's response
        // without any status check.
        return new Channel(0, DialogUtil.toHexString(result), bleTransCMDService);
    }

    @Override
    public int closeLogicChannel(int channelNumber)
    {
        Log.v(TAG, "close LogicChannel");
        int ret = -1;
        // With no session it returns -1 at once. Otherwise the result rests on turning secure mode
        // off, and both false and a BandException give -1. channelNumber is not consulted.
        if (mCore.isInSession())
        {
            ret = 0;
        } else
        {
            return ret;
        }
        try {
            if (!mCore.setSecureMode(false, 3000)) {
                return -1;
            }
        } catch (BandException e) {
            e.printStackTrace();
            return -1;
        }

        Log.d(TAG, "关闭逻辑通到se on : " + mCore.isSecureMode());
        return ret;
    }

    /**
     * 处理获取到的芯片信息
     */
    private String getCPLCValue(ArrayList<Byte> result) {
        Log.v(TAG, "begin. getCPLCValue call from TSM");
        String value = null;
        // 9F7F tag and length byte are needed before any data can be read
        if (result == null || result.size() < 3)
        {
            Log.i(TAG, "No CPLC");
        } else {
            byte[] ba = DialogUtil.toByteArray(result);
            if (ba[0] != (byte) 0x9F || ba[1] != (byte) 0x7F) {
                Log.i(TAG, "CPLC type error, not 9F7F");
            } else {
                // The reply must hold the tag, the length byte, the data and then 2 trailing
                // bytes, so the length byte must equal size - 5. A 47-byte reply needs 42, and
                // those 42 bytes become the hex result; any mismatch returns null.
                if (ba[2] != (result.size() - 3 - 2)) {
                    Log.i(TAG, "CPLC length error, expect:" + ba[2] + " , real:" + (result.size() - 3));
                } else {
                    byte[] iccid = new byte[ba[2]];
                    System.arraycopy(ba, 3, iccid, 0, ba[2]);
                    value = DialogUtil.bytesToHex(iccid);
                }
            }
        }
        return value;
    }
}
