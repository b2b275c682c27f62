// Stand-in for the TSM service SDK (com.unionpay.tsmservice): the bank behind a card's BIN.
package com.unionpay.tsmservice.data;

public class CheckBinCodeInfo {
    private final String bankName;
    private final String cardType;
    private final String tcUrl;
    private final String issuerUrl;

    public CheckBinCodeInfo(String bankName, String cardType, String tcUrl, String issuerUrl) {
        this.bankName = bankName;
        this.cardType = cardType;
        this.tcUrl = tcUrl;
        this.issuerUrl = issuerUrl;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTCUrl() {
        return tcUrl;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }
}
