/*
 * Decodes a device function table into a DevFuncTable. A 23-byte table yields type, version,
 * capability bits, flags, raw parameter bytes, an MTU size and a hex address. A 3-byte table sets
 * only type and version. Any other length, or one that differs from len, yields null. Fields the
 * chosen branch does not set keep their initializer defaults.
 */
package com.melnerio.ble;

import com.melnerio.ble.log.BandLog;

public class DevFuncUtil {
    /**
     * Returns the bit at bitpos as 0 or 1, or -1 when bitpos is above 7. For example, value 0x05
     * with bitpos 2 gives 1.
     */
    private static byte bitAt(byte value, int bitpos) {
        if (bitpos > 7) {
            return -1;
        }

        return (byte) ((value >> bitpos) & 0x01);
    }
    
    public static DevFuncTable parseDevFuncTable(byte[] devFuncArray, int len) {
        BandLog.d("GDDevFuncUtil", "createDevFuncTable--->" + BandLog.toHexString(devFuncArray, "cmd") + " Length:" + len);
        // len must equal the array length. A null array also returns null here, after the log line
        // has already run.
        if (devFuncArray == null || devFuncArray.length != len) {
            return null;
        }

        DevFuncTable devTable = null;
        if (devFuncArray.length == 23) {
            devTable = new DevFuncTable();
            devTable.isFullTable = true;

            // & 0xff turns the signed byte into 0..255. Byte 0xC8 gives 200, not -56.
            devTable.deviceType = devFuncArray[0] & 0xff;
            devTable.verMajor = devFuncArray[1] & 0xff;
            devTable.verMinor = devFuncArray[2] & 0xff;

            devTable.deviceFlags =  devFuncArray[3] & 0xff;
            // Bits 0 to 6 of byte 4 each set one flag; bit 7 is not read.
            devTable.screenSupport = bitAt(devFuncArray[4], 0) == 1;
            devTable.vibrationSupport = bitAt(devFuncArray[4], 1) == 1;
            devTable.sleepAlarmSupport = bitAt(devFuncArray[4], 2) == 1;
            devTable.sitAlarmSupport = bitAt(devFuncArray[4], 3) == 1;
            devTable.ancsSupport = bitAt(devFuncArray[4], 4) == 1;
            devTable.weChatSupport = bitAt(devFuncArray[4], 5) == 1;
            devTable.apduSupport = bitAt(devFuncArray[4], 6) == 1;
            // Takes the high nibble of byte 7. For 0xA3 the signed shift gives -6, and & 0xf turns
            // it into 10.
            devTable.hwFlags = (byte)((devFuncArray[7] >> 4) & 0xf);

            devTable.param8 = devFuncArray[8];
            devTable.param9 = devFuncArray[9];
            devTable.param10 = devFuncArray[10];
            devTable.param11 = devFuncArray[11];
            devTable.param12 = devFuncArray[12];

            // Big-endian value from bytes 13 and 14: 0x01, 0x04 gives 260. & 0xff00 strips the
            // sign extension of byte 13, so 0x80 contributes 0x8000.
            devTable.mtuSize = ((devFuncArray[13] << 8) & 0xff00) + (devFuncArray[14] & 0xff);

            StringBuffer address = new StringBuffer();
            // Bytes 17 to 22 become 12 uppercase hex characters in received order, with no
            // separator. For example, 0xC1, 0x02 starts the string with "C102".
            for (int i = 17; i < 23; i++) {
                address.append(String.format("%02x", devFuncArray[i] & 0xff).toUpperCase());
            }
            devTable.bleAddress = address.toString();
        }else if (devFuncArray.length == 3) {
            devTable = new DevFuncTable();
            devTable.isFullTable = false;

            devTable.deviceType = devFuncArray[0] & 0xFF;
            devTable.verMajor = devFuncArray[1] & 0xFF;
            devTable.verMinor = devFuncArray[2] & 0xFF;
        }

        return devTable;
    }

    /**
     * The private constructor means only parseDevFuncTable creates tables. Defaults stay in place
     * for any field a short table leaves unset.
     */
    public static class DevFuncTable {
        int deviceType = -1;
        int verMajor = -1;
        int verMinor = -1;

        int deviceFlags = -1;
        boolean screenSupport = true;
        boolean vibrationSupport = true;
        boolean sleepAlarmSupport = true;
        boolean sitAlarmSupport = true;
        boolean ancsSupport = true;

        boolean weChatSupport = false;  //微信
        boolean apduSupport = true;     //APDU

        /**
         * Fields initialize in order and screenSupport is already true here, so hwFlags starts as
         * 1.
         */
        byte hwFlags = (screenSupport) ? (byte)1 : (byte)0;
        byte param8 = 0;
        byte param9 = 0;
        byte param10 = 0;
        byte param11 = 0;
        byte param12 = 0;
        int mtuSize = 0;

        String bleAddress = "";

        boolean isFullTable = false;

        private DevFuncTable() {

        }

        @Override
        public String toString() {
            // Lists type, version, the capability flags and the address. Flags, hwFlags, the param
            // bytes and mtuSize are left out.
            StringBuffer info = new StringBuffer();
            info.append("[deviceType]:"+ deviceType)
                    .append("\t[verMajor]:" + verMajor)
                    .append("\t[verMinor]:"+ verMinor)
                    .append("\t[isScreenSupport]:" + screenSupport)
                    .append("\t[isVibrationSupport]:" + vibrationSupport)
                    .append("\t[isSleepAlarmSupport]:" + sleepAlarmSupport)
                    .append("\t[isSitAlarmSupport]:" + sitAlarmSupport)
                    .append("\t[isAncsSupport]:" + ancsSupport)
                    .append("\t[isWeChatSupport]:" + weChatSupport)
                    .append("\t[isApduSupport]:" + apduSupport)
                    .append("\t[bleAddress]:" + bleAddress);
            return info.toString();
        }
    }
    
}
