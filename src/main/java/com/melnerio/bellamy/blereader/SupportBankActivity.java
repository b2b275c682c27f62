/*
 * Lists supported banks under a navigation bar whose left button closes the screen, with one row
 * per bank and card type. Entries are strings of the form type-name-drawable, which getBankEntry
 * builds into the shared bankNames list. onCreate must fill that list before it attaches the
 * adapter, because getCount reads the list's size directly. Each row splits its entry on hyphens
 * to pick an icon by drawable name, the bank title and a card-type label.
 */
package com.melnerio.bellamy.blereader;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.widget.NavigationView;
import com.unionpay.tsmservice.UPTsmAddon;

import java.util.ArrayList;
import java.util.List;

public class SupportBankActivity extends AppCompatActivity {
    private String tag = "SupportBankActivity";
    private NavigationView navigationView;

    private UPTsmAddon tsmAddon;
    private ListView bankListView;
    private BankListAdapter adapter;
    private List<String> bankNames;

    private void setupNavigation() {
        navigationView = (NavigationView) super.findViewById(R.id._bank_nav);
        navigationView.setTitle(this.getResources().getString(R.string.banklist_title));
        navigationView.leftImage.setImageResource(R.drawable.close);
        // Resource 0 clears the right-hand icon, and both right-hand callbacks below are empty, so
        // only the left button acts.
        navigationView.rightImage.setImageResource(0);
        navigationView.setClickCallback(new NavigationView.NavigationCallback() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightImageClick() {
            }

            @Override
            public void onRightTextClick() {
            }
        });
    }

    /**
     * Rebuilds the list of supported banks ("cardType-bankName-drawableName")
     * and returns the entry at the given position.
     */
    public String getBankEntry(int position) {
        // Each call replaces the field with a freshly built list of 17 entries. A position outside
        // 0..16 throws IndexOutOfBoundsException from get.
        bankNames  = new ArrayList<>();
        // The leading digit is the card type, 0 for savings and 1 for credit, so a bank with both
        // appears twice. The last part must name a drawable resource.
        bankNames.add("0-工商银行-gh");
        bankNames.add("1-工商银行-gh");
        bankNames.add("0-中国银行-zh");
        bankNames.add("1-中国银行-zh");
        bankNames.add("0-民生银行-ms");
        bankNames.add("1-民生银行-ms");
        bankNames.add("0-招商银行-zs");
        bankNames.add("0-浦发银行-pf");
        bankNames.add("1-浦发银行-pf");
        bankNames.add("0-平安银行-pa");
        bankNames.add("1-平安银行-paj");
        bankNames.add("0-西安银行-xa");
        bankNames.add("1-西安银行-xa");
        bankNames.add("1-邮储银行-yc");
        bankNames.add("1-中信银行-zx");
        bankNames.add("1-华夏银行-hx");
        bankNames.add("1-兴业银行-xy");
        return bankNames.get(position);
    }

    /**
     * Holds a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    class BankViewHolder {
        ImageView iconView;
        TextView titleView, statusView;
    }

    private class BankListAdapter extends BaseAdapter {
        private Context context;

        public BankListAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return bankNames.size();
        }

        @Override
        public Object getItem(int position) {
            return bankNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BankViewHolder bankViewHolder = null;
            // A null convertView means no recycled row is available, so one is inflated and its
            // holder attached. Otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_bankview, null);
                bankViewHolder = new BankViewHolder();
                bankViewHolder.iconView = (ImageView) convertView.findViewById(R.id._banklist_img);
                bankViewHolder.titleView = (TextView) convertView.findViewById(R.id._banklist_title);
                bankViewHolder.statusView = (TextView) convertView.findViewById(R.id._banklist_status);
                convertView.setTag(bankViewHolder);
            }else {
                bankViewHolder = (BankViewHolder) convertView.getTag();
            }

            String entry = "";
            // Rebuilds the list if bankNames has not been filled yet.
            if (bankNames == null)
                entry = getBankEntry(position);
            else
                entry = bankNames.get(position);

            // Example: "1-平安银行-paj" splits into type "1", title 平安银行 and drawable name "paj".
            String infos[] = entry.split("-");
            // getIdentifier returns 0 when no drawable has that name, and a background of 0 leaves
            // the icon empty.
            int iconResource = getResources().getIdentifier(infos[2], "drawable", getPackageName());
            bankViewHolder.iconView.setBackgroundResource(iconResource);

            bankViewHolder.titleView.setText(infos[1]);
            String status = "";
            // Any type other than "0" or "1" leaves the status label empty.
            switch (infos[0]) {
                case "0":
                    status = "储蓄卡";
                    break;

                case "1":
                    status = "信用卡";
                    break;
            }

            bankViewHolder.statusView.setText(status);
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        setupNavigation();
        tsmAddon = UPTsmAddon.getInstance(this);
        bankListView = (ListView)findViewById(R.id._bankList);
        // Called only to fill bankNames before the adapter reads its size; the returned entry is
        // discarded.
        getBankEntry(0);
        adapter = new BankListAdapter(this);
        bankListView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is reported as unhandled without reaching the superclass handler; every
        // other key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
