// Stand-in for the TSM service SDK (com.unionpay.tsmservice): an activation request.
package com.unionpay.tsmservice.request;

public class UniteCardActiveRequestParams {
    private String activeCode;
    private String mPanId;

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public String getActiveCode() {
        return activeCode;
    }

    public void setMPanId(String mPanId) {
        this.mPanId = mPanId;
    }

    public String getMPanId() {
        return mPanId;
    }
}
