// Stand-in for the TSM service SDK (com.unionpay.tsmservice): the answer to a BIN check. It travels in a Bundle in
// this process only.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.CheckBinCodeInfo;

public class CheckBinCodeResult implements Parcelable {
    private final CheckBinCodeInfo value;

    public CheckBinCodeResult(CheckBinCodeInfo value) {
        this.value = value;
    }

    public CheckBinCodeInfo getCheckBinCodeInfo() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException("in-process only");
    }
}
