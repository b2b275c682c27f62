/*
 * Collects a card number, typed or scanned with card.io, and has the UnionPay TSM add-on check its
 * bin before moving on to the terms screen. submitCardNumber checks the input and the network,
 * shows the progress dialog and calls checkBinCode, which passes handler inside a TsmCallback. The
 * add-on's answer comes back as a Message to handlerCallback, which either opens AgreementActivity
 * with the bank details and card number or writes the error into errorInfoView. A scan returns
 * through onActivityResult, which fills the input and shows a spaced copy of the number beside a
 * rounded card image. A "dismiss" broadcast finishes the activity.
 */
package com.melnerio.bellamy.blereader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.bellamy.blereader.util.ErrorMessages;
import com.melnerio.bellamy.blereader.util.ErrorReporter;
import com.melnerio.bellamy.blereader.widget.NavigationView;
import com.unionpay.blepayservice.TConstant;
import com.unionpay.blepayservice.TsmCallback;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.tsmservice.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.result.CheckBinCodeResult;

import java.util.Locale;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class AddCardsActivity extends AppCompatActivity {
    public static final String TAG = "AddCardsActivity";

    /**
     * Points to the most recently created instance and is assigned in onCreate.
     */
    public static AddCardsActivity instance;

    private NavigationView navigationView;

    private TextView bankListView;

    private EditText cardNumberInput;

    private TextView errorInfoView;

    private Button nextButton;

    private Dialog progressDialog;

    private ImageButton scanCardButton;

    private TextView cardNumberView;

    private ImageView cardImageView;

    // 卡号
    private String cardNumber;

    // tsm插件管理对象
    private UPTsmAddon tsmAddon;

    // 是否正在检查卡bin
    private boolean checking = false;

    /**
     * Runs on the main thread because the Handler is built during construction. Every message
     * first dismisses the progress dialog. MSG_RESULT carries a Bundle with "errorCode" and
     * "result". MSG_ERROR carries the error code as a String. Returning false leaves the message to
     * the Handler's own handleMessage as well.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.e("BLETEST","AddCardActivity msg"+msg);
            switch (msg.what) {
                case TConstant.MSG_RESULT: {

                    Bundle data = (Bundle) msg.obj;
                    String errorCode = data.getString(TConstant.KEY_ERROR_CODE);
                    Parcelable result = data.getParcelable(TConstant.KEY_RESULT);
                    String resultInfo = "Code:" + errorCode + "\nResult:" + result;
                    Log.v(TAG, resultInfo);
                    // When no result is present, nothing more happens: the dialog is already
                    // closed, errorInfoView keeps its state and checking is left as it was.
                    if (result == null) return false;

                    // The result type is matched by its simple class name. Any other type falls
                    // through to break, and the screen does nothing more.
                    String name = result.getClass().getSimpleName();
                    Log.v(TAG, "name:"+name);
                    if (name.equals(CheckBinCodeResult.class.getSimpleName())) { // 检查bin结果
                        CheckBinCodeResult retParam = (CheckBinCodeResult) result;
                        openAgreement(retParam);
                    }
                    break;
                }
                case TConstant.MSG_ERROR: {
                    // The shown text comes from ErrorMessages.describe, while ErrorReporter
                    // receives the same raw code.
                    errorInfoView.setVisibility(View.VISIBLE);
                    // For MSG_ERROR, msg.obj must be a String, or this cast and the report call
                    // throw.
                    String errorInfo = ErrorMessages.describe((String) msg.obj);
                    errorInfoView.setText("" + errorInfo);
                    ErrorReporter.report((String)msg.obj);
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * This field must stay below handlerCallback because field initializers run in text order. If
     * it moved above, the Handler would get a null callback, and messages would bypass the code
     * above.
     */
    private final Handler handler = new Handler(handlerCallback);

    /**
     * This receiver is registered in onCreate and unregistered in onDestroy. Any broadcast with
     * the action "dismiss" closes this screen, whatever its extras.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CaptureActivity", "dismiss");
            finish();
        }
    };

    /**
     * 打开换开通卡协议界面
     *
     * @param result
     */
    private void openAgreement(CheckBinCodeResult result) {
        Log.v(TAG, "begin.");

        // The extras below must use the keys that AgreementActivity.onCreate reads. cardNumber is
        // the value saved by submitCardNumber, not the current text of the input.
        CheckBinCodeInfo info = result.getCheckBinCodeInfo();

        Intent intent = new Intent(AddCardsActivity.this, AgreementActivity.class);
        intent.putExtra("bankName", info.getBankName());
        intent.putExtra("cardType", info.getCardType());
        intent.putExtra("tcL", info.getTCUrl());
        intent.putExtra("cardNumber",cardNumber);
        intent.putExtra("iconl",info.getIssuerUrl());
        startActivity(intent);
        // checking is released so a later tap on next can start a new check. This activity is not
        // finished, so it stays below AgreementActivity.
        checking = false;
        Log.v(TAG, "end.");
    }

    /**
     * 一键欢应用-检查卡bin
     */
    private void checkBinCode(String pan) {
        Log.v(TAG, "begin.");
        CheckBinRequestParams param = new CheckBinRequestParams();
        param.setSPan(pan);
        try {
            // On a zero return nothing is shown here, and the dialog stays up. Only
            // handlerCallback, fed by the TsmCallback built around handler, dismisses it then.
            int ret = tsmAddon.checkBinCode(param, new TsmCallback(1030, handler));
            Log.d(TAG, "doCheckBinCode ret:" + ret);
            if (ret != 0) { // 0表示操作成功
                errorInfoView.setVisibility(View.VISIBLE);
                // -4 gets its own message, which is also reported. Any other nonzero code is
                // appended to the addcard_checkfail text, so a return of -2 shows that text
                // followed by -2.
                if (ret == -4) {
                    errorInfoView.setText(getResources().getString(R.string.main_unionUntsm));
                    ErrorReporter.report(getResources().getString(R.string.main_unionUntsm));
                }else {
                    errorInfoView.setText(getResources().getString(R.string.addcard_checkfail) + ret);
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            errorInfoView.setVisibility(View.VISIBLE);
            errorInfoView.setText(getResources().getString(R.string.addcard_checkfail) + e);
            progressDialog.dismiss();
        }
        // checking is cleared as soon as the call returns, whichever branch ran.
        checking = false;
        Log.v(TAG, "end.");
    }

    private void initNavigation() {
        // Both side images are cleared and all three callbacks are empty, so the bar only shows
        // the title.
        navigationView = (NavigationView)super.findViewById(R.id.nav_main);
        navigationView.setTitle(getResources().getString(R.string.addCard_addNewCard));
        navigationView.leftImage.setImageResource(0);
        navigationView.rightImage.setImageResource(0);
        navigationView.setClickCallback(new NavigationView.NavigationCallback() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightImageClick() {
            }

            @Override
            public void onRightTextClick() {
            }
        });
    }

    private String getLanguage(){
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        Log.i(TAG,language);
        // Maps the system language for card.io. A code ending in "zh" becomes "zh-Hans", and every
        // other code becomes "en", so "fr" gives "en".
        if(language.endsWith("zh"))
            language = "zh-Hans";
        else if(language.endsWith("en"))
            language = "en";
        else
            language = "en";

        return language;
    }

    /**
     * 显示银联支持的银行列表
     */
    private void openSupportBank() {
        Intent intent = new Intent(getApplicationContext(), SupportBankActivity.class);
        startActivity(intent);
    }

    /**
     * 提交要开通的卡
     */
    private void submitCardNumber() {
        // The error line is hidden first, so an old message disappears on every tap, even when the
        // tap is then ignored.
        errorInfoView.setVisibility(View.INVISIBLE);

        if (checking) { // 检查bin时不允许修改卡号
            return;
        }
        cardNumber = cardNumberInput.getText().toString();
        // Only emptiness is checked here; the format of the number is left to the bin check.
        if (cardNumber == null || cardNumber.length() == 0) {
            errorInfoView.setVisibility(View.VISIBLE);
            errorInfoView.setText(getResources().getString(R.string.addcard_cardnumnull) );
            return;
        }
        if (!DialogUtil.isNetworkAvailable(getApplicationContext())) {
            errorInfoView.setVisibility(View.VISIBLE);
            errorInfoView.setText(getResources().getString(R.string.addcard_nonet) );
            return;
        }

        // The dialog is shown and checking is set before checkBinCode, because that method may
        // dismiss the dialog and clears the flag before it returns.
        progressDialog.show();
        checking = true;
        checkBinCode(cardNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        String resultDisplayStr = "";
        // Only a result carrying EXTRA_SCAN_RESULT under REQUEST_SCAN is handled. A result without
        // data or without that extra changes nothing.
        if (requestCode == REQUEST_SCAN && data != null
                && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            // Never log a raw card number.
            if(scanResult != null) {
                cardNumberInput.setText(scanResult.cardNumber);
                // Two spaces go before every fourth digit, starting with the first, so
                // "6222021234" shows as "  6222  0212  34". The input field keeps the bare number.
                for(int i=0;i<scanResult.cardNumber.length();i++){
                    if(i%4 == 0)
                        resultDisplayStr += "  ";
                    resultDisplayStr += scanResult.cardNumber.substring(i,i+1);
                }
            }
            cardNumberView.setVisibility(View.VISIBLE);
            cardImageView.setVisibility(View.VISIBLE);
            // The image is returned because startCardScan sets EXTRA_RETURN_CARD_IMAGE. It is
            // rounded with a 40-pixel corner radius before display.
            Bitmap cardImage = CardIOActivity.getCapturedCardImage(data);
            cardImage = roundBitmap(cardImage,40);
            cardImageView.setImageBitmap(cardImage);

            Log.i(TAG, "Set result");

            cardNumberView.setText(resultDisplayStr);
        }
    }

    /**
     * Returns a new bitmap of the same size with each corner cut to a transparent quarter circle
     * of radius pixels; the input bitmap is only read. For a 400×250 image and pixels 40,
     * everything is copied except the four corner areas outside radius-40 arcs.
     */
    public Bitmap roundBitmap(Bitmap bitmap, int pixels)
    {
        //按照图片的宽和高创建一个圆角的位图
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        paint.setColor(color);//设置画笔颜色
        paint.setAntiAlias(true);//抗锯齿

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;//圆角半径

        canvas.drawARGB(0, 0, 0, 0);//用透明填充
        // The rounded rectangle serves as a mask: only its alpha matters, and the paint's 0xff
        // alpha makes the shape opaque.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);//画一个圆角矩形

        // SRC_IN keeps source pixels only where the mask is opaque, so the corners outside the
        // rounded rectangle stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//设置相交模式
        canvas.drawBitmap(bitmap, rect, rect, paint);//画上去

        return output;
    }

    /**
     * This request code is matched in onActivityResult to recognise the card.io result.
     */
    private static final int REQUEST_SCAN = 400;

    // Handles tap to scan button
    public void startCardScan() {
        // Manual entry and the confirmation screen are suppressed, and the card image is
        // requested. The result therefore comes straight back from the camera with the number and
        // picture that onActivityResult reads.
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);

        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO,false);
        scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE,getLanguage());
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false); // EXTRA_INTENT_SENDER_IS_PAYPAL_APP, gone from card.io 5.5.1
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION,true);
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME,true);
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.GREEN);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_SCAN,false);
        scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE,true);
        scanIntent.putExtra(CardIOActivity.EXTRA_UNBLUR_DIGITS,-1);

        startActivityForResult(scanIntent, REQUEST_SCAN);
        Log.i(TAG,"startScan");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_cards);

        initNavigation();

        bankListView = (TextView) findViewById(R.id._addCards_banklist);
        bankListView.setOnClickListener(clickListener);
        cardNumberInput = (EditText) findViewById(R.id._addCards_number);
        errorInfoView = (TextView) findViewById(R.id._addCards_errorInfo);
        nextButton = (Button) findViewById(R.id._addCards_next);
        nextButton.setOnClickListener(clickListener);
        cardNumberView = (TextView) findViewById(R.id._cardNumber);
        cardImageView = (ImageView) findViewById(R.id._cardImage);
        cardNumberView.setVisibility(View.INVISIBLE);
        cardImageView.setVisibility(View.INVISIBLE);
        scanCardButton = (ImageButton) findViewById(R.id._scanCardBtn);
        scanCardButton.setOnClickListener(clickListener);

        // The progress dialog is built here and cannot be cancelled by the user. handlerCallback
        // and checkBinCode both use it, and the buttons that lead to them are only wired up just
        // above.
        tsmAddon  = UPTsmAddon.getInstance(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getResources().getString(R.string.addcard_getinfo));
        instance = this;

        // The receiver stays registered for the whole life of the activity. onDestroy unregisters
        // it, and the two calls must stay paired, or the receiver leaks or unregistering throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dismiss");
        registerReceiver(dismissReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dismissReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A single listener serves the three clickable views and branches on the view id; any other id
     * does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id._addCards_banklist:
                    openSupportBank();
                    break;
                case R.id._addCards_next:
                    submitCardNumber();
                    break;
                case R.id._scanCardBtn:
                    startCardScan();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default back handling that would close this screen
        // never starts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
