/*
 * Main screen that finds a band, connects to it and shows the link state as text. onCreate
 * registers for bus events, gives the reader manager its callback and starts scanning; after that,
 * readerCallback drives each status change. The connecting flag lets only one found device be
 * connected at a time. The card line changes on a CardEvents bus event, or in onResume from the
 * pending flag that DialogUtil holds.
 */
package com.melnerio.bellamy.blereader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.card.CardReaderManager;
import com.melnerio.bellamy.blereader.event.CardEvents;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.ble.model.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Binds the bracelet (the first one found is connected) and shows its state; opens the add-card
 * flow and shows when a card was added.
 */
public class MainActivity extends AppCompatActivity {
    private TextView statusView;
    private TextView cardStateView;
    private CardReaderManager reader;
    /**
     * Set by the first onDeviceFound and cleared by onConnectFailed or onDisconnected; while it is
     * set, other found devices are ignored.
     */
    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = (TextView) findViewById(R.id.main_status);
        cardStateView = (TextView) findViewById(R.id.main_card_state);
        findViewById(R.id.main_add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AddCardsActivity.class));
            }
        });
        // Paired with the unregister in onDestroy, so the bus lets go of the activity when it is
        // destroyed.
        EventBus.getDefault().register(this);
        reader = CardReaderManager.getInstance(getApplicationContext());
        reader.setCallback(readerCallback);
        reader.startMonitor();
        // startListening reports whether scanning began; false shows the disconnected text at
        // once.
        showStatus(getString(reader.startListening() ? R.string.main_scanning : R.string.main_disconnected));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // takePending clears the flag as it reads it, so each setPending changes the text once,
        // not on every resume.
        if (DialogUtil.getInstance().takePending()) {
            cardStateView.setText(R.string.main_card_added);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN mode delivers on the UI thread, so the view is set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardAdded(CardEvents event) {
        cardStateView.setText(R.string.main_card_added);
    }

    private void showStatus(final String text) {
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so the
        // callback methods may call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
            }
        });
    }

    private final CardReaderManager.ReaderCallback readerCallback = new CardReaderManager.ReaderCallback() {
        /** Called when a connection attempt failed: scanning starts over. */
        @Override
        public void onConnectFailed() {
            connecting = false;
            showStatus(getString(R.string.main_connect_failed));
            reader.startListening();
        }

        @Override
        public void onDeviceFound(BleDevice d) {
            // Test and set share one lock, the callback object, so two finds in quick succession
            // cannot both start a connection.
            synchronized (this) {
                if (connecting) {
                    return;
                }
                connecting = true;
            }
            showStatus(getString(R.string.main_connecting) + d.getName());
            reader.connectDevice(d, true);
        }

        @Override
        public void onError(int code, String message) {
            showStatus(message);
            // Only code 1000 restarts scanning; any other code just shows its message.
            if (code == 1000) {
                reader.startListening();
            }
        }

        @Override
        public void onDisconnected() {
            connecting = false;
            showStatus(getString(R.string.main_disconnected));
        }

        @Override
        public void onConnected() {
            showStatus(getString(R.string.main_connected));
        }

        @Override
        public String requestAuthData() {
            return "";
        }
    };
}
