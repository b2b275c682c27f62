// Stand-in for the TSM service SDK (com.unionpay.tsmservice): a request for the activation SMS.
package com.unionpay.tsmservice.request;

public class GetActiveCodeRequestParams {
    private String activeType;
    private String mPanId;

    public void setActiveType(String activeType) {
        this.activeType = activeType;
    }

    public void setMPanId(String mPanId) {
        this.mPanId = mPanId;
    }

    public String getMPanId() {
        return mPanId;
    }
}
