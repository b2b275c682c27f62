// Stand-in for the TSM service SDK (com.unionpay.tsmservice), which no registry serves. The real
// addon binds the TSM service app, which commands the secure element through the TSM server; this
// one answers in-process, computed from each request. Like the real addon it returns -4 while the
// TSM service app is not installed. Answers use the error-code form of ErrorMessages.describe:
// five digits of result, one of client, four of status.
package com.unionpay.tsmservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;

import com.unionpay.tsmservice.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;
import com.unionpay.tsmservice.result.CheckBinCodeResult;
import com.unionpay.tsmservice.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.result.UniteCardActiveResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Applications and activations live only in this object's memory and vanish with the process,
 * where the real addon leaves that state to the TSM service; each callback here fires on the
 * calling thread before the method returns.
 */
public class UPTsmAddon {
    private static final String TSM_PACKAGE = "com.unionpay.tsmservice";
    private static final String SERVER = "http://localhost/tsm";
    private static final String[][] BINS = {
            {"622202", "工商银行", "0"},
            {"621661", "中国银行", "0"},
            {"622588", "招商银行", "0"},
            {"625908", "中国银行", "1"},
    };
    private static UPTsmAddon instance;

    private final Context context;
    /** mPanId to card number, for each accepted application. */
    private final Map<String, String> applications = new HashMap<String, String>();
    private final Set<String> activated = new HashSet<String>();

    private UPTsmAddon(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UPTsmAddon getInstance(Context context) {
        if (instance == null) {
            instance = new UPTsmAddon(context);
        }
        return instance;
    }

    /**
     * Empty in this stub, while the real addon releases its binding to the TSM service app.
     */
    public void unbind() throws RemoteException {
    }

    private boolean serviceMissing() {
        try {
            context.getPackageManager().getPackageInfo(TSM_PACKAGE, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    private static Bundle result(String errorCode, Parcelable result) {
        Bundle bundle = new Bundle();
        bundle.putString("errorCode", errorCode);
        bundle.putParcelable("result", result);
        return bundle;
    }

    static boolean passesLuhn(String number) {
        if (number == null || !number.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String[] bankOf(String number) {
        if (passesLuhn(number)) {
            for (String[] bin : BINS) {
                if (number.startsWith(bin[0])) {
                    return bin;
                }
            }
        }
        return null;
    }

    public int checkBinCode(CheckBinRequestParams params, ITsmCallback callback) throws RemoteException {
        if (serviceMissing()) {
            return -4;
        }
        String[] bank = bankOf(params.getSPan());
        if (bank == null) {
            callback.onError("1002410004", "card not supported");
        } else {
            callback.onResult(result("10000", new CheckBinCodeResult(new CheckBinCodeInfo(bank[1], bank[2],
                    "/tc/" + bank[0] + ".html", SERVER + "/resources/issuer/" + bank[0] + ".png"))));
        }
        return 0;
    }

    /**
     * The record is built from the number; a number that fails the Luhn check is refused.
     */
    public int openUniteCardApplyActivity(OpenUniteCardApplyActivityWithRiskInfoRequestParams params,
                                          Activity activity, ITsmCallback callback) throws RemoteException {
        if (serviceMissing()) {
            return -4;
        }
        String sPan = params.getSpan();
        String[] bank = bankOf(sPan);
        AppUniteApplyRecord record;
        if (bank == null) {
            record = new AppUniteApplyRecord(sPan, "refused", null, null, null, null);
        } else {
            String mPanId = String.format("%08X", sPan.hashCode());
            String mPan = sPan.substring(0, 6) + "9" + sPan.substring(7);
            synchronized (this) {
                applications.put(mPanId, sPan);
            }
            record = new AppUniteApplyRecord(sPan, "success", mPanId, mPan, "A000000333010101" + bank[0],
                    SERVER + "/resources/app/" + bank[0] + ".png");
        }
        callback.onResult(result("10000", new GetActivityUniteApplyResult(record)));
        return 0;
    }

    public int getActiveCode(GetActiveCodeRequestParams params, ITsmCallback callback) throws RemoteException {
        if (serviceMissing()) {
            return -4;
        }
        if (!applications.containsKey(params.getMPanId())) {
            callback.onError("1001910000", "unknown card");
        } else {
            callback.onResult(result("10000", new GetSMSAuthCodeResult()));
        }
        return 0;
    }

    /**
     * Accepts a six-digit code for a card that was applied for.
     */
    public int uniteCardActive(UniteCardActiveRequestParams params, ITsmCallback callback) throws RemoteException {
        if (serviceMissing()) {
            return -4;
        }
        String code = params.getActiveCode();
        if (!applications.containsKey(params.getMPanId()) || code == null || !code.matches("[0-9]{6}")) {
            callback.onError("1001910000", "wrong activation code");
        } else {
            synchronized (this) {
                activated.add(params.getMPanId());
            }
            callback.onResult(result("10000", new UniteCardActiveResult()));
        }
        return 0;
    }

    /**
     * Reports progress in steps of 20 up to 100, then the result; only an activated card downloads.
     */
    public int UniteAppDownload(UniteAppDownloadRequestParams params, ITsmCallback callback,
                                ITsmProgressCallback progressCallback) throws RemoteException {
        if (serviceMissing()) {
            return -4;
        }
        if (!activated.contains(params.getMPanId())) {
            callback.onError("1001310000", "card not activated");
            return 0;
        }
        for (int progress = 0; progress <= 100; progress += 20) {
            progressCallback.onProgress(progress);
        }
        callback.onResult(result("10000", null));
        return 0;
    }
}
