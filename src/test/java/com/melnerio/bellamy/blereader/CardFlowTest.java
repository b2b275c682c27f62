/*
 * Drives the add-card screens one at a time in Robolectric. Each test builds the activity it needs
 * with the intent extras the previous screen would send, then checks the started intents, texts,
 * toasts and dialogs. Every test first resets the singletons and installs the TSM service package;
 * removing that package is how the missing-service cases are made. A finished activation reaches
 * the main screen in two ways: through the CardEvents posted on EventBus and through the pending
 * flag in DialogUtil.
 */
package com.melnerio.bellamy.blereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.event.CardEvents;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.bellamy.blereader.widget.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * From the main screen through the number, the bank list, the terms and the
 * activation, answered by the TSM service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFlowTest {
    /**
     * This number is accepted through the whole flow. The same digits ending in 123 instead are
     * refused, both on the number screen and at activation.
     */
    private static final String CARD = "6222021234567890128";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        PackageInfo tsm = new PackageInfo();
        tsm.packageName = app.getString(R.string.tsm_package);
        shadowOf(app.getPackageManager()).installPackage(tsm);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks next and idles the main looper, so work posted by the click has run before the caller
     * reads the error text or the started intent.
     */
    private AddCardsActivity submit(String number) {
        AddCardsActivity add = Robolectric.buildActivity(AddCardsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id._addCards_number)).setText(number);
        add.findViewById(R.id._addCards_next).performClick();
        shadowOf(add.getMainLooper()).idle();
        return add;
    }

    /**
     * Builds the activation screen with the extras the terms screen would pass: bank name, card
     * type, terms path, number and icon URL. Idling lets the work started at creation finish; for
     * a refused number, that work already finishes the screen.
     */
    private ActivateCreditCardActivity activate(String number) {
        Intent intent = new Intent(app, ActivateCreditCardActivity.class)
                .putExtra("bankName", "工商银行").putExtra("cardType", "0").putExtra("tcL", "/tc/622202.html")
                .putExtra("cardNumber", number).putExtra("iconl", "http://localhost/tsm/resources/issuer/622202.png");
        ActivateCreditCardActivity activity = Robolectric.buildActivity(ActivateCreditCardActivity.class, intent)
                .setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mainScreenOpensAddCardAndShowsAnAddedCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_add_card).performClick();
        assertEquals(AddCardsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Posting a CardEvents updates the card state of the open main screen. setPending makes a
        // newly created MainActivity show the same state, which is how the activation's done
        // button reaches a main screen that is not running.
        EventBus.getDefault().post(new CardEvents());
        assertEquals(app.getString(R.string.main_card_added), text(main, R.id.main_card_state));

        DialogUtil.getInstance().setPending();
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.main_card_added), text(resumed, R.id.main_card_state));
    }

    @Test
    public void validNumberOpensTheTermsWithTheBank() {
        AddCardsActivity add = submit(CARD);
        // The bank name, number and terms path travel to the terms screen as the extras bankName,
        // cardNumber and tcL.
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("工商银行", next.getStringExtra("bankName"));
        assertEquals(CARD, next.getStringExtra("cardNumber"));
        assertEquals("/tc/622202.html", next.getStringExtra("tcL"));
    }

    @Test
    public void numberErrorsAreShown() {
        // An empty number gives the empty-number text, and the number ending in 123 gives the
        // fixed error text below. A null active network gives the no-network text even for the
        // accepted number.
        assertEquals(app.getString(R.string.addcard_cardnumnull), text(submit(""), R.id._addCards_errorInfo));
        assertEquals("获取卡片信息错误 TSM客户端 不支持",
                text(submit("6222021234567890123"), R.id._addCards_errorInfo));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.addcard_nonet), text(submit(CARD), R.id._addCards_errorInfo));
    }

    @Test
    public void missingTsmServiceIsNamed() {
        shadowOf(app.getPackageManager()).deletePackage(app.getString(R.string.tsm_package));
        assertEquals(app.getString(R.string.main_unionUntsm), text(submit(CARD), R.id._addCards_errorInfo));
    }

    @Test
    public void scannedCardFillsTheNumber() {
        AddCardsActivity add = Robolectric.buildActivity(AddCardsActivity.class).setup().get();
        add.findViewById(R.id._scanCardBtn).performClick();
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        // The result carries the scanned number as a CreditCard, plus a 200 by 120 PNG under the
        // captured-image key.
        Intent result = new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(CARD, 0, 0, null, null, null))
                .putExtra("io.card.payment.capturedCardImage",
                        DialogUtil.bitmapToPng(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)));
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, result);

        assertEquals(CARD, text(add, R.id._addCards_number));
        // The number is shown in groups of four, each group led by two spaces. Its 19 digits make
        // four full groups and a last group of three.
        assertEquals("  6222  0212  3456  7890  128", text(add, R.id._cardNumber));
        ImageView image = add.findViewById(R.id._cardImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void bankListShowsTheSupportedBanks() {
        SupportBankActivity banks = Robolectric.buildActivity(SupportBankActivity.class).setup().get();
        ListView list = banks.findViewById(R.id._bankList);
        // Seventeen banks, so index 16 is the last row. getView with a null convertView builds a
        // fresh row, from which the title, the card type and the icon background are read.
        assertEquals(17, list.getAdapter().getCount());
        View last = list.getAdapter().getView(16, null, list);
        assertEquals("兴业银行", ((TextView) last.findViewById(R.id._banklist_title)).getText().toString());
        assertEquals("信用卡", ((TextView) last.findViewById(R.id._banklist_status)).getText().toString());
        assertNotNull(last.findViewById(R.id._banklist_img).getBackground());
    }

    @Test
    public void termsLoadAndAcceptOpensActivation() {
        Intent intent = new Intent(app, AgreementActivity.class).putExtra("tcL", "/tc/622202.html")
                .putExtra("iconl", "http://localhost/tsm/resources/issuer/622202.png").putExtra("cardNumber", CARD);
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        assertEquals("http://localhost/tsm/tc/622202.html",
                shadowOf((WebView) terms.findViewById(R.id.agree_webview)).getLastLoadedUrl());

        ((NavigationView) terms.findViewById(R.id.agree_nav)).rightText.performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(ActivateCreditCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CARD, next.getStringExtra("cardNumber"));
        // Accepting opens activation and also finishes the terms screen. On a second instance, the
        // back arrow finishes the screen; no started intent is checked there.
        assertTrue(terms.isFinishing());

        AgreementActivity closed = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        ((NavigationView) closed.findViewById(R.id.agree_nav)).leftImage.performClick();
        assertTrue(closed.isFinishing());
    }

    public static class Listener {
        final List<CardEvents> events = new ArrayList<>();

        @Subscribe
        public void on(CardEvents event) {
            events.add(event);
        }
    }

    @Test
    public void activationDownloadsTheCardAndClosesTheFlow() {
        // The add-card screen is created first so the test can check at the end that finishing the
        // flow closes it too.
        AddCardsActivity add = Robolectric.buildActivity(AddCardsActivity.class).setup().get();
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        ActivateCreditCardActivity activity = activate(CARD);

        activity.findViewById(R.id.get_verify_code).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // After asking for a code, the button's text contains 60.
        assertTrue(text(activity, R.id.get_verify_code).contains("60"));

        ((EditText) activity.findViewById(R.id.signup_verify_code_input)).setText("123456");
        // With a six-digit code the activation succeeds: the success layout is shown and exactly
        // one CardEvents is posted. Unregistering afterwards matters because EventBus.getDefault()
        // is shared, so the listener would otherwise stay subscribed into later tests.
        activity.findViewById(R.id.activate_card).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activate_success_layout).getVisibility());
        assertEquals(1, listener.events.size());
        EventBus.getDefault().unregister(listener);

        activity.findViewById(R.id.activate_success_done).performClick();
        // takePending returns true because the done button set the flag that a new main screen
        // reads, as in mainScreenOpensAddCardAndShowsAnAddedCard.
        assertTrue(DialogUtil.getInstance().takePending());
        assertTrue(activity.isFinishing());
        assertTrue(add.isFinishing());
    }

    @Test
    public void activationErrorsAreShown() {
        Robolectric.buildActivity(AddCardsActivity.class).setup();
        ActivateCreditCardActivity activity = activate(CARD);
        activity.findViewById(R.id.activate_card).performClick();
        // With no code entered, the no-code text is shown. A two-digit code comes back as the
        // wrong-code text, and the screen stays open.
        assertEquals(app.getString(R.string.activity_smnonull), text(activity, R.id.error_info));

        ((EditText) activity.findViewById(R.id.signup_verify_code_input)).setText("12");
        activity.findViewById(R.id.activate_card).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.activity_wrongcode), text(activity, R.id.error_info));
        assertFalse(activity.isFinishing());

        // A broadcast with the action "dismiss" finishes the activation screen.
        app.sendBroadcast(new Intent("dismiss"));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        ActivateCreditCardActivity refused = activate("6222021234567890123");
        // The toast joins the failure text and the reason "refused" with a colon.
        assertEquals(app.getString(R.string.addCard_failed) + ":refused", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // The TSM service app is removed before the download: the request is refused at once.
        ActivateCreditCardActivity removed = activate(CARD);
        ((EditText) removed.findViewById(R.id.signup_verify_code_input)).setText("123456");
        removed.findViewById(R.id.activate_card).performClick();
        // The package is removed after the click but before the looper idles, so the work posted
        // by the click finds the service gone. It shows the missing-service text and leaves no
        // dialog showing.
        shadowOf(app.getPackageManager()).deletePackage(app.getString(R.string.tsm_package));
        shadowOf(removed.getMainLooper()).idle();
        assertEquals(app.getString(R.string.main_unionUntsm), text(removed, R.id.error_info));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closedScreensLeaveNoReceiver() {
        ActivityController<AddCardsActivity> add = Robolectric.buildActivity(AddCardsActivity.class).setup();
        add.destroy();
        // Destroying the screen must unregister every receiver it registered, so none is left on
        // the application.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }
}
