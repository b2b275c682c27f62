// Stand-in for the TSM service SDK (com.unionpay.tsmservice): a card application request.
package com.unionpay.tsmservice.request;

/**
 * Only span is read back here; the SDK sends every field to the service.
 */
public class OpenUniteCardApplyActivityWithRiskInfoRequestParams {
    private String bankName;
    private String span;
    private String tcUrl;
    private String cardType;
    private String fullDeviceNumber;
    private int captureMethod;

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public String getSpan() {
        return span;
    }

    public void setTCUrl(String tcUrl) {
        this.tcUrl = tcUrl;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setFullDeviceNumber(String fullDeviceNumber) {
        this.fullDeviceNumber = fullDeviceNumber;
    }

    public void setCaptureMethod(int captureMethod) {
        this.captureMethod = captureMethod;
    }
}
