// Stand-in for the TSM service SDK (com.unionpay.tsmservice): the outcome of a card application.
package com.unionpay.tsmservice.data;

public class AppUniteApplyRecord {
    private final String sPan;
    private final String result;
    private final String mPanId;
    private final String mPan;
    private final String appId;
    private final String appIcon;

    public AppUniteApplyRecord(String sPan, String result, String mPanId, String mPan, String appId, String appIcon) {
        this.sPan = sPan;
        this.result = result;
        this.mPanId = mPanId;
        this.mPan = mPan;
        this.appId = appId;
        this.appIcon = appIcon;
    }

    public String getSPan() {
        return sPan;
    }

    public String getResult() {
        return result;
    }

    public String getMPanId() {
        return mPanId;
    }

    public String getMPan() {
        return mPan;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppIcon() {
        return appIcon;
    }
}
