// Stand-in for the TSM service SDK (com.unionpay.tsmservice): an applet download request.
package com.unionpay.tsmservice.request;

public class UniteAppDownloadRequestParams {
    private String mPanId;

    public void setMPanId(String mPanId) {
        this.mPanId = mPanId;
    }

    public String getMPanId() {
        return mPanId;
    }
}
