package com.melnerio.bellamy.blereader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The app keeps its Bluetooth and TSM objects in singletons that outlive a Robolectric test;
 * each test starts them afresh.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void resetSingletons() throws Exception {
        for (String name : new String[] {"com.melnerio.ble.BleClient", "com.melnerio.ble.BandSdkManager",
                "com.melnerio.ble.PrefsStore", "com.melnerio.bellamy.blereader.card.CardReaderManager",
                "com.unionpay.tsmservice.UPTsmAddon"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, or fails after timeoutMs. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
