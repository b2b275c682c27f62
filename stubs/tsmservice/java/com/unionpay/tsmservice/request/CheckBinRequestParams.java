// Stand-in for the TSM service SDK (com.unionpay.tsmservice): a BIN check request.
package com.unionpay.tsmservice.request;

public class CheckBinRequestParams {
    private String sPan;

    public void setSPan(String sPan) {
        this.sPan = sPan;
    }

    public String getSPan() {
        return sPan;
    }
}
