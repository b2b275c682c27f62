/*
 * Shows the card's terms page in a WebView and, once the user accepts, passes the card details on
 * to ActivateCreditCardActivity. onCreate copies the five extras sent by AddCardsActivity into
 * fields, and onResume builds the page address from two of them. The right text in the navigation
 * bar forwards all five under the same keys and then finishes this screen; the left close button
 * just finishes it.
 */
package com.melnerio.bellamy.blereader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melnerio.bellamy.blereader.widget.NavigationView;
import com.unionpay.tsmservice.UPTsmAddon;

public class AgreementActivity extends AppCompatActivity {
    public static final String TAG = "AgreementActivity";

    public static AgreementActivity instance;

    private NavigationView navigationView;

    private WebView webView;

    private Dialog progressDialog;

    // tsm插件管理对象
    private UPTsmAddon tsmAddon;

    private String cardType;
    private String tcUrl;
    private String cardNumber;
    private String bankName;
    public  String iconUrl;

    private void initNavigation() {
        navigationView = (NavigationView)super.findViewById(R.id.agree_nav);
        navigationView.setTitle(getResources().getString(R.string.Agree_title));
        navigationView.leftImage.setImageResource(R.drawable.close);
        navigationView.rightImage.setImageResource(0);
        navigationView.rightText.setText(getResources().getString(R.string.Agree_rightTitle));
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
                openActivateCard();

            }
        });
    }

    /**
     * 点击同意，打开开通卡界面
     */
    private void openActivateCard() {
        Intent intent = new Intent(AgreementActivity.this, ActivateCreditCardActivity.class);
        intent.putExtra("bankName", bankName);
        intent.putExtra("cardType", cardType);
        intent.putExtra("tcL", tcUrl);
        intent.putExtra("cardNumber", cardNumber);
        intent.putExtra("iconl",iconUrl);
        startActivity(intent);
        // Finishing here keeps this screen off the back stack once the terms are accepted.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);
        initNavigation();
        instance = this;
        webView = (WebView) findViewById(R.id.agree_webview);

        tsmAddon  = UPTsmAddon.getInstance(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        bankName = getIntent().getStringExtra("bankName");
        cardType = getIntent().getStringExtra("cardType");
        tcUrl = getIntent().getStringExtra("tcL");
        cardNumber = getIntent().getStringExtra("cardNumber");
        iconUrl = getIntent().getStringExtra("iconl");
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url;
        // The address is the part of iconUrl before "/resources" (or before "/res" when
        // "resources" is absent), followed by tcUrl. For example, iconUrl "a/resources/b.png" with
        // tcUrl "/tc.html" gives "a/tc.html". The page loads again on every resume.
        if(iconUrl.contains("resources"))
            url = iconUrl.split("/resources")[0] + tcUrl;
        else
            url = iconUrl.split("/res")[0] + tcUrl;
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only while it still points here, so a newer screen that has already
        // taken it keeps it.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the user leaves this screen only through the close
        // button or by accepting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
