package com.melnerio.bellamy.blereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.card.CardReaderManager;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.stubs.Bracelet;
import com.melnerio.stubs.BraceletGatt;
import com.unionpay.blepayservice.Channel;
import com.unionpay.blepayservice.IBLEService;
import com.unionpay.blepayservice.PayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs 3, 9 and 10: MainActivity binds the first bracelet the scan finds, and PayService drives
 * its secure element for the TSM service app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BraceletGatt.class)
public class BraceletTest {
    private Bracelet bracelet;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        bracelet = new Bracelet(RuntimeEnvironment.getApplication(), "Band-01", "A4:C1:38:00:00:01");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.main_status)).getText().toString();
    }

    private void bind() throws InterruptedException {
        TestSupport.waitFor("the bracelet to bind", 20000, () -> {
            bracelet.advertise(-50);
            return status().equals(main.getString(R.string.main_connected));
        });
    }

    @Test
    public void mainScreenBindsTheFirstBraceletFound() throws Exception {
        assertEquals(main.getString(R.string.main_scanning), status());
        bind();
        assertTrue(CardReaderManager.getInstance(main).isInSession());

        // Bluetooth off drops the link; on again is reported and the scan starts over.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.waitFor("the drop", 2000, () -> status().equals(main.getString(R.string.main_disconnected)));
        assertFalse(CardReaderManager.getInstance(main).isInSession());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.waitFor("the report", 2000, () -> status().equals("蓝牙已开启"));
    }

    @Test
    public void payServiceAnswersFromTheBracelet() throws Exception {
        bind();
        IBLEService service = IBLEService.Stub.asInterface(
                Robolectric.buildService(PayService.class).create().get().onBind(new Intent()));

        assertEquals("0100", service.bleSEStatus());
        assertEquals(0, service.init());
        assertTrue(bracelet.isSecure());
        assertEquals("0101", service.bleSEStatus());

        Channel channel = service.openLogicChannel(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33});
        assertEquals("9000", channel.getSelectResponse());
        assertEquals("00A4040005A00000033300", bracelet.apdus.get(bracelet.apdus.size() - 1));

        // The channel crosses the binder as a Parcel; its transmit service still reaches the band.
        Parcel parcel = Parcel.obtain();
        channel.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Channel received = Channel.CREATOR.createFromParcel(parcel);
        assertEquals("6D00", DialogUtil.bytesToHex(
                received.getTransCMDService().transmit(new byte[] {(byte) 0x80, 0x50, 0x00, 0x00})));

        String cplc = service.getCPLCInfo();
        assertEquals(84, cplc.length());
        assertTrue(cplc.startsWith("A4C2"));
        assertEquals("0102A4C138000001", service.getBTCInfo());

        assertEquals(0, service.closeLogicChannel(0));
        assertFalse(bracelet.isSecure());
    }
}
