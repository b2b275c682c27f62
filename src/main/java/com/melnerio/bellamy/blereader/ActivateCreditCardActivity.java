/*
 * Enrols a card on the device through the UnionPay TSM add-on in three asynchronous steps: an
 * apply screen built from intent extras, activation with a one-time SMS code, and a download of
 * the card application behind a progress dialog. onCreate starts the apply step, and its answer
 * reaches handler. Only a "success" apply record calls initViews, which wires the screen and takes
 * mPanId from that record, so every later request depends on it. The code, activation and download
 * requests all answer through uiHandler, where the result's class name and the isActivating and
 * isDownloading flags decide how each result or error is shown. A finished download publishes a
 * CardEvents event and shows the success layout; the done buttons or a "dismiss" broadcast then
 * close this screen together with AddCardsActivity.instance.
 */
package com.melnerio.bellamy.blereader;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.event.CardEvents;
import com.melnerio.bellamy.blereader.event.EventBusSink;
import com.melnerio.bellamy.blereader.event.EventSink;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.bellamy.blereader.util.ErrorMessages;
import com.melnerio.bellamy.blereader.util.ErrorReporter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.unionpay.blepayservice.TConstant;
import com.unionpay.blepayservice.TsmCallback;
import com.unionpay.tsmservice.ITsmProgressCallback;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.tsmservice.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;
import com.unionpay.tsmservice.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.result.UniteCardActiveResult;

public class ActivateCreditCardActivity extends Activity {

    public static final String TAG = "ActivateCreditCardActivity";
    private ImageView backButton;
    private ImageView indicator;
    private AnimationDrawable loadingAnimation;
    private EventSink eventSink;
    private UPTsmAddon tsmAddon;
    private ImageView appIcon;
    private EditText verifyCodeInput;
    private TextView getVerifyCodeButton;
    private TextView errorInfo;
    private RelativeLayout activateRequestLayout;
    private Button activateCardButton;
    private LinearLayout activateSuccessLayout;
    private Button activateSuccessDone;
    private RelativeLayout activateFailLayout;
    private Button activateFailDone;
    /**
     * Created in initViews. startDownload shows it, and it is dismissed on a non-zero return, a
     * RemoteException, a download error or progress 100.
     */
    DownloadProgressDialog progressView;
    /**
     * Device card id copied from the apply record in initViews. The code request, activation and
     * download all send it, so none of them may run before initViews.
     */
    private String mPanId;
    /**
     * Set by activateCard until an immediate failure, an error message or an activation result
     * clears it. submitActivation ignores taps while it is set, and MSG_ERROR reads it to show the
     * wrong-code message.
     */
    private boolean isActivating;
    /**
     * Set by startDownload. MSG_ERROR treats an error as a download failure only while this is
     * set.
     */
    private boolean isDownloading;
    /**
     * Filled by readPhoneNumber and sent as the full device number in the apply request. It keeps
     * its previous value, null at first, when permission is granted but the line number is empty.
     */
    private String phoneNumber;
    private boolean isSettingDefault;
    private String bankName;
    private String cardType;
    private String tcUrl;
    private String cardNumber;
    private String icon;
    /**
     * Set by handleApplyResult before initViews reads its icon URL and mPanId.
     */
    AppUniteApplyRecord applyRecord;

    /**
     * Serves only the apply step started by openApplyActivity. A result whose class simple name
     * matches GetActivityUniteApplyResult goes to handleApplyResult, and a result of any other
     * class is only logged. Errors and unknown message kinds end the activity.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TConstant.MSG_RESULT:
                    Bundle data = (Bundle) msg.obj;
                    String errorCode = data.getString(TConstant.KEY_ERROR_CODE);
                    Parcelable parcelableData = data.getParcelable(TConstant.KEY_RESULT);
                    String result = "Code:" + errorCode + "\nResult:" + parcelableData;
                    Log.v(TAG, result);
                    // A missing payload brings up a dialog with two buttons. The first opens the
                    // URI held in upaddon_data_fail with ACTION_VIEW, and both finish the
                    // activity.
                    if (parcelableData == null) {
                        DialogUtil.showAlert(ActivateCreditCardActivity.this, "Error", getResources().getString(R.string.upaddon_data_null), getResources().getString(R.string.main_details), true, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which)
                            {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getResources().getString(R.string.upaddon_data_fail)));
                                startActivity(intent);
                                ActivateCreditCardActivity.this.finish();
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int which)
                            {
                                ActivateCreditCardActivity.this.finish();
                            }
                        });
                        break;
                    }
                    String name = parcelableData.getClass().getSimpleName();
                    Log.v(TAG, "name:" + name);
                    if (name.equals(GetActivityUniteApplyResult.class.getSimpleName())) {
                        GetActivityUniteApplyResult applyResult = (GetActivityUniteApplyResult)parcelableData;
                        handleApplyResult(applyResult);
                    }
                    break;
                // MSG_ERROR has no break, so after the toast it falls into default and finishes
                // the activity too.
                case TConstant.MSG_ERROR:
                    DialogUtil.showToast(ActivateCreditCardActivity.this, msg.obj + "");
                default:
                    ActivateCreditCardActivity.this.finish();
                    break;
            }
            return false;
        }
    };
    /**
     * Must stay below handlerCallback, because field initializers run in order and an earlier
     * position would hand the Handler a null callback.
     */
    private final Handler handler = new Handler(handlerCallback);


    /**
     * Registered in initViews for the action "dismiss". On receipt it finishes
     * AddCardsActivity.instance and then this activity, as closeFlow does.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CaptureActivity", "dismiss");
            AddCardsActivity.instance.finish();
            finish();
        }
    };

    /**
     * Keeps the record for initViews and logs its fields, with both card numbers passed through
     * maskPan. Only a result equal to "success" builds the activation screen; any other result is
     * shown in a toast with the addCard_failed text, and the activity ends.
     */
    private void handleApplyResult(GetActivityUniteApplyResult applyResult){
        applyRecord = applyResult.getApplyResult();
        Log.i("BLETEST","实体卡号："+maskPan(applyRecord.getSPan()));
        Log.i("BLETEST","申卡结果："+applyRecord.getResult());
        Log.i("BLETEST","mpanid："+applyRecord.getMPanId());
        Log.i("BLETEST","设备卡号："+maskPan(applyRecord.getMPan()));
        Log.i("BLETEST","appid："+applyRecord.getAppId());
        Log.i("BLETEST","卡片图标："+applyRecord.getAppIcon());
        if(applyRecord.getResult().equals("success")){
            initViews();
        }else {
            DialogUtil.showToast(ActivateCreditCardActivity.this, getResources().getString(R.string.addCard_failed)+":"+applyRecord.getResult());
            finish();
        }
    }

    /**
     * Hides all but the last four characters, so a 16-character number yields 12 asterisks
     * followed by its final four digits. A null input returns null.
     */
    private static String maskPan(String pan) {
        if (pan == null) {
            return null;
        }
        // Strings of four characters or fewer keep no visible tail, so "1234" becomes "****" and
        // the substring appended is empty.
        int visible = pan.length() > 4 ? 4 : 0;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < pan.length() - visible; i++) {
            masked.append('*');
        }
        masked.append(pan.substring(pan.length() - visible));
        return masked.toString();
    }

   private void handleSmsAuthResult(GetSMSAuthCodeResult smsAuthResult) {

   }

   /**
    * Sends the SMS code and mPanId as callback id 1034 to uiHandler, and the activation result
    * later arrives in activateCallback. The caller has already started the spinner and disabled
    * the inputs, so both failure paths here undo that state.
    */
   private void activateCard(String activationCode) {
        isActivating = true;
        UniteCardActiveRequestParams activeParams = new UniteCardActiveRequestParams();
        activeParams.setActiveCode(activationCode);
        activeParams.setMPanId(mPanId);
        try {
            int ret = tsmAddon.uniteCardActive(activeParams, new TsmCallback(1034, uiHandler));
            // A non-zero return means the request did not start. The code -4 gets its own message,
            // and any other code is appended to the failure text, so a return of 7 shows
            // activity_activityfial followed by 7.
            if (ret != 0) {
                errorInfo.setVisibility(View.VISIBLE);
                if (ret == -4) {
                    errorInfo.setText(getResources().getString(R.string.main_unionUntsm));
                } else
                    errorInfo.setText(getResources().getString(R.string.activity_activityfial) + ret);
                loadingAnimation.stop();
                indicator.setVisibility(View.INVISIBLE);
                isActivating = false;
                enableInputs();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            loadingAnimation.stop();
            indicator.setVisibility(View.INVISIBLE);
            isActivating = false;
            enableInputs();
        }
    }

    /**
     * Replaces the request screen with the fail layout and also hides the card icon. The fail
     * layout's done button then closes the whole flow.
     */
    private void showFailLayout(String errorMessage) {
        appIcon.setVisibility(View.INVISIBLE);
        activateRequestLayout.setVisibility(View.INVISIBLE);
        activateSuccessLayout.setVisibility(View.INVISIBLE);
        activateFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves an empty string when READ_PHONE_STATE is not granted or when reading the number
     * throws.
     */
    private void readPhoneNumber() {

        //phone请求权限
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            phoneNumber = "";
        }else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (!TextUtils.isEmpty(tm.getLine1Number())) {
                    phoneNumber = tm.getLine1Number();
                }
            } catch (Exception e) {
                phoneNumber = "";
                e.getStackTrace();
            }
        }

    }

    private Handler timerHandler = new Handler();
    /**
     * Seconds left before another code can be requested. startCountdown shows 60, and each tick
     * shows one less down to 0; the tick after 0 calls stopCountdown, about 61 seconds after the
     * start.
     */
    private int countdown = 60;
    /**
     * Reposts itself every second while countdown is above zero, so only one pending tick exists
     * at a time.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                countdown--;
                getVerifyCodeButton.setText(getResources().getString(R.string.activity_sendedsm) + countdown + getResources().getString(R.string.activity_sendedsecond));
                timerHandler.postDelayed(this, 1000);
            } else {
                stopCountdown();
            }
        }
    };

    /**
     * Runs only after getActiveCode returns 0. It resets the count to 60, makes the button
     * unclickable and clears every paint flag, which drops the underline that stopCountdown sets.
     * It then schedules the first tick one second later.
     */
    private void startCountdown() {
        countdown = 60;
        if (getVerifyCodeButton.isClickable()) {
            getVerifyCodeButton.setClickable(false);
        }
        getVerifyCodeButton.setText(getResources().getString(R.string.activity_sendedsm) + countdown + getResources().getString(R.string.activity_sendedsecond));
        getVerifyCodeButton.getPaint().setFlags(0);
        timerHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Restores the button's idle text, underline and clickability, and removes any pending tick so
     * no further ticks run.
     */
    private void stopCountdown() {
        getVerifyCodeButton.setText(getResources().getString(R.string.activity_getsmcode));
        getVerifyCodeButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (!getVerifyCodeButton.isClickable()) {
            getVerifyCodeButton.setClickable(true);
        }
        timerHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Asks for a code of type "OTPSMS" for mPanId as callback id 1033. The countdown starts only
     * when the call returns 0. A later MSG_ERROR for this request, with neither flag set, only
     * re-enables the inputs and is logged.
     */
    private void requestActiveCode() {
        if (DialogUtil.isNetworkAvailable(this) == false) {
            errorInfo.setVisibility(View.VISIBLE);
            errorInfo.setText(getResources().getString(R.string.activity_nonetrequest));
        } else {
            errorInfo.setVisibility(View.INVISIBLE);
            GetActiveCodeRequestParams activeCodeParams = new GetActiveCodeRequestParams();
            activeCodeParams.setActiveType("OTPSMS");
            activeCodeParams.setMPanId(mPanId);
            try {
                int ret = tsmAddon.getActiveCode(activeCodeParams, new TsmCallback(1033, uiHandler));
                Log.d(TAG, "ret:" + ret);
                if (ret != 0) {
                    errorInfo.setVisibility(View.VISIBLE);
                    if (ret == -4) {
                        errorInfo.setText(getResources().getString(R.string.main_unionUntsm));
                        ErrorReporter.report(getResources().getString(R.string.main_unionUntsm));
                    } else
                        errorInfo.setText(getResources().getString(R.string.activity_getsmfail) + ret);
                } else {
                    startCountdown();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler for the activate button. The isActivating guard drops repeated taps while a request
     * is out. The spinner and disabled inputs set here are undone by activateCard on an immediate
     * failure, or by activateCallback when the answer comes.
     */
    private void submitActivation() {
        if (isActivating)
            return;

        if (DialogUtil.isNetworkAvailable(this) == false) {
            errorInfo.setVisibility(View.VISIBLE);
            errorInfo.setText(getResources().getString(R.string.activity_nonetrequest));
        } else {
            String verifyCode = verifyCodeInput.getText().toString();
            // An empty field shows activity_smnonull and sends nothing.
            if (verifyCode == null || verifyCode.length() == 0) {
                errorInfo.setVisibility(View.VISIBLE);
                errorInfo.setText(getResources().getString(R.string.activity_smnonull));
            } else {
                errorInfo.setVisibility(View.INVISIBLE);
                indicator.setVisibility(View.VISIBLE);
                loadingAnimation.start();
                disableInputs();
                activateCard(verifyCode);
            }
        }
    }

    /**
     * Publishes a CardEvents event through eventSink before swapping to the success layout. Unlike
     * showFailLayout, it leaves the card icon visible.
     */
    private void showSuccessLayout() {
        eventSink.publish(new CardEvents());

        activateRequestLayout.setVisibility(View.INVISIBLE);
        activateFailLayout.setVisibility(View.INVISIBLE);
        activateSuccessLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Finishes the AddCardsActivity held in its static instance field, then this activity.
     */
    private void closeFlow() {
        AddCardsActivity.instance.finish();
        finish();
    }

    /**
     * Does the same as closeFlow and is reached from the fail layout's done button.
     */
    private void closeFlowAndFinish() {
        AddCardsActivity.instance.finish();
        finish();
    }

    /**
     * Locks the back arrow, code field and code button while a request is out. The activate button
     * stays enabled and relies on the isActivating guard instead.
     */
    private void disableInputs() {
        backButton.setEnabled(false);
        verifyCodeInput.setEnabled(false);
        getVerifyCodeButton.setEnabled(false);
    }

    private void enableInputs() {
        backButton.setEnabled(true);
        verifyCodeInput.setEnabled(true);
        getVerifyCodeButton.setEnabled(true);
    }

    /**
     * Every message stops the spinner before dispatch, so a result, an error or a progress tick
     * all hide it. MSG_RESULT carries a result Bundle, MSG_ERROR an error object and MSG_PROGRESS
     * an Integer progress value posted by progressCallback.
     */
    private final Handler.Callback activateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            loadingAnimation.stop();
            indicator.setVisibility(View.INVISIBLE);
            switch (msg.what) {
                case TConstant.MSG_RESULT: {
                    Bundle data = (Bundle) msg.obj;
                    String errorCode = data.getString(TConstant.KEY_ERROR_CODE);
                    Parcelable parcelableData = data.getParcelable(TConstant.KEY_RESULT);
                    String result = "Code:" + errorCode + "\nResult:" + parcelableData;
                    // A result without a payload is only logged, and flags, inputs and layouts
                    // stay as they were.
                    if (parcelableData == null) {
                        Log.e(TAG, "parcelableData :  null ");
                        return false;
                    }
                    if (isSettingDefault) {
                        isSettingDefault = false;
                        loadingAnimation.stop();
                        indicator.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "set default card success:" + mPanId);
                    }
                    String name = parcelableData.getClass().getSimpleName();
                    Log.e(TAG, "MSG_RESULT : " + result + "   -   name :" + name);
                    // The result type is recognised by class simple name. An SMS-code result goes
                    // to handleSmsAuthResult, and an activation result ends the activation step.
                    if (name.equals(GetSMSAuthCodeResult.class.getSimpleName())) {
                        GetSMSAuthCodeResult authResult = (GetSMSAuthCodeResult) parcelableData;
                        handleSmsAuthResult(authResult);

                    } else if (name.equals(UniteCardActiveResult.class.getSimpleName())) {
                        isActivating = false;
                        // Only error code "10000" counts as activated and leads to the download.
                        // Any other code shows the fail layout, with inputs still disabled from
                        // submitActivation.
                        if (errorCode.equals("10000")) {
                            startDownload();
                        } else
                            showFailLayout(getResources().getString(R.string.activity_activityfial));
                    }
                }
                break;
                // Every error re-enables the inputs. The flags tell which step failed: while
                // activating, the code is reported as wrong; while downloading, the dialog closes
                // and the error string goes through ErrorMessages.describe for the toast.
                case TConstant.MSG_ERROR: {
                    Log.e(TAG, "MSG_ERROR: " + msg.obj);
                    enableInputs();
                    if (isActivating) {
                        isActivating = false;
                        errorInfo.setVisibility(View.VISIBLE);
                        errorInfo.setText(getResources().getString(R.string.activity_wrongcode));
                        ErrorReporter.report(getResources().getString(R.string.main_unionUntsm));
                    }
                    if(isSettingDefault){
                        isSettingDefault = false;
                        loadingAnimation.stop();
                        indicator.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "set default card error:" + mPanId);
                    }
                    if (isDownloading) {
                        isDownloading = false;
                        progressView.dismiss();
                        String errorMsg = ErrorMessages.describe((String) msg.obj);
                        ErrorReporter.report(msg.obj);

                        DialogUtil.showToast(ActivateCreditCardActivity.this, "" + errorMsg);
                        Log.d(TAG, "download card error:" + msg.obj);
                    }
                }
                break;
                // Each tick moves the dialog, and only a value of exactly 100 counts as
                // completion. Ticks of 40 or 99 just update the dialog, while 100 clears the flag,
                // dismisses the dialog, re-enables the inputs and shows the success layout.
                case TConstant.MSG_PROGRESS: {
                    int progress = (Integer) msg.obj;
                    Log.d(TAG, "Progress:[" + msg.obj + "]");
                    progressView.setProgress(progress);
                    if (progress == 100) {
                        isDownloading = false;
                        progressView.dismiss();
                        enableInputs();
                        showSuccessLayout();

                    }
                }
                break;
            }
            return false;
        }
    };

    /**
     * The add-on calls this AIDL stub on a binder thread, so it forwards the value as MSG_PROGRESS
     * through uiHandler instead of touching views. The int is boxed to the Integer that
     * activateCallback unboxes.
     */
    private final ITsmProgressCallback.Stub progressCallback = new ITsmProgressCallback.Stub() {
        @Override
        public void onProgress(int p) throws RemoteException {
            uiHandler.sendMessage(Message.obtain(uiHandler, TConstant.MSG_PROGRESS, p));
        }
    };
    /**
     * Declared after activateCallback for the same field-order reason as handler. It is built with
     * the looper of the thread constructing the activity, which is the main thread, so all
     * callback messages are handled there.
     */
    private final Handler uiHandler = new Handler(activateCallback);

    /**
     * Callback id 1035 returns the final result to uiHandler, while progressCallback reports
     * percentages that the MSG_PROGRESS case of activateCallback turns into dialog updates.
     */
    private void startDownload() {
        // Set before the call so that an MSG_ERROR from callback 1035 is taken as a download
        // failure.
        isDownloading = true;
        progressView.show();
        UniteAppDownloadRequestParams appDownloadParams = new UniteAppDownloadRequestParams();
        appDownloadParams.setMPanId(mPanId);
        try {
            int ret = tsmAddon.UniteAppDownload(appDownloadParams, new TsmCallback(1035, uiHandler), progressCallback);
            // A non-zero return closes the progress dialog, clears the downloading and activating
            // flags and gives the inputs back.
            if (ret != 0) {
                isDownloading = false;
                progressView.dismiss();
                errorInfo.setVisibility(View.VISIBLE);
                if (ret == -4) {
                    errorInfo.setText(getResources().getString(R.string.main_unionUntsm));
                } else
                    errorInfo.setText(getResources().getString(R.string.activity_activityfial) + ret);
                loadingAnimation.stop();
                indicator.setVisibility(View.INVISIBLE);
                isActivating = false;
                enableInputs();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            isDownloading = false;
            progressView.dismiss();
            errorInfo.setVisibility(View.VISIBLE);
            errorInfo.setText(getResources().getString(R.string.activity_activityfial) + e);
        }
    }

    /**
     * Reads the card details from the intent extras, using the keys "tcL" and "iconl" exactly as
     * written. It then opens the add-on's apply screen as callback id 1031 to handler. A non-zero
     * return or a RemoteException finishes the activity at once; otherwise the result later
     * reaches handlerCallback.
     */
    public void openApplyActivity() {
        bankName = getIntent().getStringExtra("bankName");
        cardType = getIntent().getStringExtra("cardType");
        tcUrl = getIntent().getStringExtra("tcL");
        cardNumber = getIntent().getStringExtra("cardNumber");
        icon = getIntent().getStringExtra("iconl");
        tsmAddon = UPTsmAddon.getInstance(this);//拿到银联安全组件代理。
        // Must run before the params are built, because its result is sent as the full device
        // number.
        readPhoneNumber();
        OpenUniteCardApplyActivityWithRiskInfoRequestParams applyParams = new OpenUniteCardApplyActivityWithRiskInfoRequestParams();
        applyParams.setBankName(bankName);
        applyParams.setSpan(cardNumber);
        applyParams.setTCUrl(tcUrl);
        applyParams.setCardType(cardType);
        applyParams.setFullDeviceNumber(phoneNumber);
        applyParams.setCaptureMethod(2);
        try {
            int ret = tsmAddon.openUniteCardApplyActivity(applyParams, this, new TsmCallback(1031, handler));
            if (ret != 0) {
                if (ret == -4){
                    DialogUtil.showToast(this,getResources().getString(R.string.main_unionUntsm));
                }
                else
                    DialogUtil.showToast(this,getResources().getString(R.string.addcard_applyfail)+ret);
                finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            finish();
        }
        Log.v(TAG, "end.");
    }

    /**
     * Starts the apply request before setContentView. Views are looked up only in initViews, which
     * runs from the apply result. A start that fails finishes the activity without any other
     * setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "begin.");
        super.onCreate(savedInstanceState);
        openApplyActivity();
        setContentView(R.layout.activate_credit_card_activity);
    }

    /**
     * Runs once the apply record reports success. It binds every view and listener, takes mPanId
     * and the icon URL from applyRecord, creates the progress dialog and registers
     * dismissReceiver. The code, activation and download methods all read fields set here.
     */
    protected void initViews(){
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        indicator = findViewById(R.id.indicator);
        // The indicator's background must be an AnimationDrawable, or this cast throws a
        // ClassCastException.
        loadingAnimation = (AnimationDrawable) indicator.getBackground();
       eventSink = EventBusSink.getInstance();
       tsmAddon = UPTsmAddon.getInstance(this);
       String imageUrl = applyRecord.getAppIcon();
        appIcon = findViewById(R.id.app_icon);
        // Loads the card icon without looking it up in Picasso's memory cache. It shows the card
        // drawable while loading and the error drawable on failure, and is scaled to fill the
        // view.
        Picasso.with(this)
                .load(imageUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.card)
                .error(R.drawable.error)
                .fit()
                .centerCrop()
                .into(appIcon);

        verifyCodeInput = findViewById(R.id.signup_verify_code_input);
        mPanId = applyRecord.getMPanId();
        getVerifyCodeButton = findViewById(R.id.get_verify_code);

        getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActiveCode();
            }
        });
        errorInfo = findViewById(R.id.error_info);
        activateRequestLayout = findViewById(R.id.activate_request_layout);
        activateCardButton = findViewById(R.id.activate_card);
        activateCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivation();
            }
        });
        activateSuccessLayout = findViewById(R.id.activate_success_layout);
        activateSuccessDone = findViewById(R.id.activate_success_done);
        activateSuccessDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks DialogUtil as pending before closing the flow; the fail layout's button
                // closes without this step.
                DialogUtil.getInstance().setPending();
                closeFlow();
            }
        });
        activateFailLayout = findViewById(R.id.activate_fail_layout);
        activateFailDone = findViewById(R.id.activate_fail_done);
        activateFailDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFlowAndFinish();
            }
        });
        progressView = new DownloadProgressDialog(this);
        isSettingDefault = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dismiss");
        registerReceiver(dismissReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending countdown tick so the runnable cannot update the button after the
        // activity is destroyed.
        timerHandler.removeCallbacks(countdownRunnable);
        // initViews registered the receiver, and made progressView, once the apply succeeded.
        if (progressView != null) {
            unregisterReceiver(dismissReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is not passed to super, so Activity's default back handling does
        // not start from it. The back arrow wired in initViews still calls onBackPressed directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
