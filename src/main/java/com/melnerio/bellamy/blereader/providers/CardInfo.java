/*
 * Holds one stored card's details. The id and the eighteen strings are fixed once by the
 * constructor; only the two bitmaps can change after construction.
 */
package com.melnerio.bellamy.blereader.providers;

import android.graphics.Bitmap;

/**
 * One row of the card store.
 */
public class CardInfo {
    /**
     * Row id from the store; it is the only int among the constructor parameters.
     */
    private final int id;
    private final String appId;
    private final String appName;
    private final String appIcon;
    private final String appDesc;
    private final String appProviderName;
    private final String appStatus;
    private final String mPanId;
    private final String mPan;
    private final String sPan;
    private final String cardType;
    private final String callCenterNumber;
    private final String email;
    private final String website;
    private final String apkIcon;
    private final String apkName;
    private final String apkPackageName;
    private final String apkDownloadUrl;
    private final String apkSign;
    /**
     * Not taken by the constructor, so it stays null until setAppIconBmp is called; readers must
     * allow for null.
     */
    private Bitmap appIconBmp;
    /**
     * Like appIconBmp, null until its setter runs.
     */
    private Bitmap apkIconBmp;

    /**
     * All parameters after id are Strings, so the compiler cannot catch two swapped arguments;
     * callers must keep this exact order, which matches the field order.
     */
    public CardInfo(int id, String appId, String appName, String appIcon, String appDesc, String appProviderName,
                    String appStatus, String mPanId, String mPan, String sPan, String cardType,
                    String callCenterNumber, String email, String website, String apkIcon, String apkName,
                    String apkPackageName, String apkDownloadUrl, String apkSign) {
        this.id = id;
        this.appId = appId;
        this.appName = appName;
        this.appIcon = appIcon;
        this.appDesc = appDesc;
        this.appProviderName = appProviderName;
        this.appStatus = appStatus;
        this.mPanId = mPanId;
        this.mPan = mPan;
        this.sPan = sPan;
        this.cardType = cardType;
        this.callCenterNumber = callCenterNumber;
        this.email = email;
        this.website = website;
        this.apkIcon = apkIcon;
        this.apkName = apkName;
        this.apkPackageName = apkPackageName;
        this.apkDownloadUrl = apkDownloadUrl;
        this.apkSign = apkSign;
    }

    public int getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAppProviderName() {
        return appProviderName;
    }

    public String getAppStatus() {
        return appStatus;
    }

    /**
     * Getter names capitalise the first letter of the field, so mPanId is read through getMPanId.
     */
    public String getMPanId() {
        return mPanId;
    }

    public String getMPan() {
        return mPan;
    }

    public String getSPan() {
        return sPan;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getApkIcon() {
        return apkIcon;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public String getApkSign() {
        return apkSign;
    }

    public Bitmap getAppIconBmp() {
        return appIconBmp;
    }

    /**
     * Stores the given reference as it is; passing null clears the image.
     */
    public void setAppIconBmp(Bitmap appIconBmp) {
        this.appIconBmp = appIconBmp;
    }

    public Bitmap getApkIconBmp() {
        return apkIconBmp;
    }

    public void setApkIconBmp(Bitmap apkIconBmp) {
        this.apkIconBmp = apkIconBmp;
    }
}
