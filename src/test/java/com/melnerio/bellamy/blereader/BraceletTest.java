/*
 * Each test resets the app's singletons and builds a fresh Bracelet and MainActivity, so no link
 * or session carries over from another test. bind() is the shared step: it repeats the bracelet's
 * advertisement while polling until the status text reads connected. The PayService tests call
 * bind() first and then bind the service, whose calls go on to the bracelet's secure element. The
 * tests check the status TextView together with CardReaderManager's session flag, asserting that
 * both change when the link drops.
 */
package com.melnerio.bellamy.blereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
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
 * MainActivity binds the first bracelet the scan finds, and PayService drives
 * its secure element for the TSM service app; then a failed link, a disconnect and a late reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BraceletGatt.class)
public class BraceletTest {
    private Bracelet bracelet;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must run before the Bracelet and the activity are built; otherwise getInstance calls
        // would return the objects the previous test left in the static instance fields.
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
    public void aFailedLinkIsRetriedAndDisconnectDropsTheBand() throws Exception {
        // The first connection attempt fails with the given code and the status shows
        // connect_failed. bind() then succeeds on a later advertisement, which shows that the
        // failure is retried.
        bracelet.failNextConnection(133);
        bracelet.advertise(-50);
        TestSupport.waitFor("the failed link", 5000, () -> status().equals(main.getString(R.string.main_connect_failed)));
        bind();

        // Asking whether the band is there keeps the link; disconnect drops it.
        CardReaderManager reader = CardReaderManager.getInstance(main);
        // isReady must not disturb the session. After the main looper idles, the session flag and
        // the connected status are both still in place.
        assertTrue(reader.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isInSession());
        assertEquals(main.getString(R.string.main_connected), status());
        reader.disconnect();
        TestSupport.waitFor("the drop", 2000, () -> status().equals(main.getString(R.string.main_disconnected)));
        assertFalse(reader.isInSession());
    }

    @Test
    public void payServiceKeepsRepliesInOrderAfterATimeout() throws Exception {
        bind();
        IBLEService service = IBLEService.Stub.asInterface(
                Robolectric.buildService(PayService.class).create().get().onBind(new Intent()));
        assertEquals(0, service.init());

        // The band answers the close after the 3 s wait: the close has failed.
        bracelet.delayReplies(3500);
        // Replies are held 3500 ms against a 3000 ms wait, so the close returns -1 and the band's
        // answer lands about 500 ms later. The 1000 ms sleep lets that answer arrive before the
        // next request is sent.
        assertEquals(-1, service.closeLogicChannel(0));
        Thread.sleep(1000);

        // The late reply is not taken for the answer to the next requests.
        bracelet.delayReplies(100);
        String cplc = service.getCPLCInfo();
        // The null check turns a missing answer into a length mismatch (0 against 84) instead of a
        // NullPointerException. 84 is the length of a correct CPLC answer, as in the next test, so
        // a stray late reply taken as the answer would show up here.
        assertEquals(84, cplc == null ? 0 : cplc.length());
    }

    @Test
    public void payServiceAnswersFromTheBracelet() throws Exception {
        bind();
        IBLEService service = IBLEService.Stub.asInterface(
                Robolectric.buildService(PayService.class).create().get().onBind(new Intent()));

        // The status reads 0100 before init and 0101 after it, and init also puts the bracelet
        // into secure mode. Closing the channel at the end takes it out again.
        assertEquals("0100", service.bleSEStatus());
        assertEquals(0, service.init());
        assertTrue(bracelet.isSecure());
        assertEquals("0101", service.bleSEStatus());

        Channel channel = service.openLogicChannel(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33});
        assertEquals("9000", channel.getSelectResponse());
        // The last command the band received ends with the length byte 05, the five AID bytes
        // A000000333 passed to openLogicChannel, and a closing 00.
        assertEquals("00A4040005A00000033300", bracelet.apdus.get(bracelet.apdus.size() - 1));

        // The channel crosses the binder as a Parcel; its transmit service still reaches the band.
        Parcel parcel = Parcel.obtain();
        channel.writeToParcel(parcel, 0);
        // setDataPosition(0) rewinds the parcel; without it, CREATOR would read from the end of
        // the data just written.
        parcel.setDataPosition(0);
        Channel received = Channel.CREATOR.createFromParcel(parcel);
        assertEquals("6D00", DialogUtil.bytesToHex(
                received.getTransCMDService().transmit(new byte[] {(byte) 0x80, 0x50, 0x00, 0x00})));

        String cplc = service.getCPLCInfo();
        assertEquals(84, cplc.length());
        assertTrue(cplc.startsWith("A4C2"));
        // The BTC info is the prefix 0102 followed by the bracelet's address A4:C1:38:00:00:01
        // with its colons removed.
        assertEquals("0102A4C138000001", service.getBTCInfo());

        assertEquals(0, service.closeLogicChannel(0));
        assertFalse(bracelet.isSecure());
    }
}
