/*
 * These Robolectric tests check the rules under the bracelet link and the screens. They reach
 * private helpers of BleClient and ActivateCreditCardActivity by reflection. They also cover the
 * device-function table parser, the error-code texts and SHA-256 hex hashing.
 */
package com.melnerio.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnerio.bellamy.blereader.util.ErrorMessages;
import com.melnerio.bellamy.blereader.util.Sha256Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The rules the bracelet link and the screens rest on, the error texts and hashing among them.
 */
@RunWith(RobolectricTestRunner.class)
public class BandRulesTest {

    /**
     * Finds a private one-argument method by its exact parameter type and runs it on the BleClient
     * singleton. Exceptions the method throws arrive wrapped in InvocationTargetException.
     */
    private static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method method = BleClient.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(BleClient.getInstance(RuntimeEnvironment.getApplication()), arg);
    }

    @Test
    public void framesAreEscapedAndUnescaped() throws Exception {
        // The frame holds both special bytes. 0xC0 becomes DB DC, 0xDB becomes DB DD, and the
        // result is wrapped in C0 ... C0. So 01 C0 02 DB 03 becomes C0 01 DB DC 02 DB DD 03 C0.
        byte[] frame = {0x01, (byte) 0xC0, 0x02, (byte) 0xDB, 0x03};
        byte[] escaped = (byte[]) call("escapeBytes", byte[].class, frame);
        assertArrayEquals(new byte[] {(byte) 0xC0, 0x01, (byte) 0xDB, (byte) 0xDC, 0x02, (byte) 0xDB, (byte) 0xDD,
                0x03, (byte) 0xC0}, escaped);
        // Unescaping the escaped frame must give back the original bytes exactly.
        assertArrayEquals(frame, (byte[]) call("unescapeBytes", byte[].class, escaped));
    }

    @Test
    public void sequenceNumbersCountOnAndWrap() throws Exception {
        Method next = BleClient.class.getDeclaredMethod("buildSequenceBytes", int.class, int.class);
        next.setAccessible(true);
        BleClient client = BleClient.getInstance(RuntimeEnvironment.getApplication());
        // The two ints are the high and low byte of the current number: 0x01FF plus one gives 02
        // 00.
        assertArrayEquals(new byte[] {0x02, 0x00}, (byte[]) next.invoke(client, 0x01, 0xFF));
        // These arguments are boxed bytes, which reflection widens to -1 each. The expected 00 00
        // is 0xFFFF plus one, wrapped to 16 bits.
        assertArrayEquals(new byte[] {0x00, 0x00}, (byte[]) next.invoke(client, (byte) 0xFF, (byte) 0xFF));
    }

    @Test
    public void profileTableNeedsItsFullOrShortLength() {
        // Builds a 23-byte full table. Bytes 13 and 14 are read big-endian as the MTU (0x01F4 =
        // 500). Bytes 17 to 22 become the address in hex, "A40000000001".
        byte[] table = new byte[23];
        table[0] = 0x05;
        // Byte 4 is 0x40, which gives APDU support but not screen support.
        table[4] = 0x40;
        table[7] = (byte) 0xA3;
        table[13] = 0x01;
        table[14] = (byte) 0xF4;
        table[17] = (byte) 0xA4;
        table[22] = 0x01;
        DevFuncUtil.DevFuncTable full = DevFuncUtil.parseDevFuncTable(table, 23);
        assertTrue(full.isFullTable);
        assertEquals(5, full.deviceType);
        assertTrue(full.apduSupport);
        assertFalse(full.screenSupport);
        assertEquals(0x0A, full.hwFlags);
        assertEquals(500, full.mtuSize);
        assertEquals("A40000000001", full.bleAddress);

        // A 3-byte table is accepted as a short one, and its third byte is the minor version.
        DevFuncUtil.DevFuncTable shortTable = DevFuncUtil.parseDevFuncTable(new byte[] {1, 2, 3}, 3);
        assertFalse(shortTable.isFullTable);
        assertEquals(3, shortTable.verMinor);
        // Lengths other than the full 23 or the short 3 give null, including a 23-byte array
        // passed with a length of 22.
        assertNull(DevFuncUtil.parseDevFuncTable(table, 22));
        assertNull(DevFuncUtil.parseDevFuncTable(new byte[10], 10));
    }

    @Test
    public void errorCodesAreDescribedPartByPart() {
        // Each 10-digit code is described as three parts joined by spaces.
        assertEquals("初始化失败 TSM客户端 主机未知", ErrorMessages.describe("1000110002"));
        // Text after the colon is ignored, so only the digits choose the description.
        assertEquals("获取卡片信息错误 ADDON插件 不支持", ErrorMessages.describe("1002400004:card not supported"));
        // An unknown code still yields its two separating spaces, with all three parts empty.
        assertEquals("  ", ErrorMessages.describe("9999999999"));
        try {
            ErrorMessages.describe("1000");
            throw new AssertionError("a short code was described");
        } catch (StringIndexOutOfBoundsException expected) {
            // the code needs its five result digits and the client digit
        }
    }

    @Test
    public void hashesAreUpperCaseAndKeepLeadingZeros() {
        // "abc" is the standard SHA-256 test vector, and the result is expected in upper-case hex.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Sha256Hex.hashHex("abc"));
        // This digest begins with 0B, so the hex form must keep the leading zero and stay 64
        // characters long.
        assertEquals("0B918943DF0962BC7A1824C0555A389347B4FEBDC7CF9D1254406D80CE44E3F9", Sha256Hex.hashHex("39"));
    }

    @Test
    public void cardNumbersAreMaskedToTheirLastFour() throws Exception {
        // maskPan is static, so invoke gets null as its target.
        Method mask = Class.forName("com.melnerio.bellamy.blereader.ActivateCreditCardActivity")
                .getDeclaredMethod("maskPan", String.class);
        mask.setAccessible(true);
        // A 19-digit number keeps its last four, with 15 stars before them.
        assertEquals("***************0128", mask.invoke(null, "6222021234567890128"));
        // A number of four digits or fewer is masked entirely rather than shown.
        assertEquals("****", mask.invoke(null, "1234"));
        // The cast keeps null as the single argument instead of an empty argument array, and a
        // null number gives null back.
        assertNull(mask.invoke(null, (Object) null));
    }
}
