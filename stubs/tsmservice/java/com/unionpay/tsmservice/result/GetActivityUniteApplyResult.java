// Stand-in for the TSM service SDK (com.unionpay.tsmservice): the answer to a card application. It travels in a Bundle in
// this process only.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.data.AppUniteApplyRecord;

public class GetActivityUniteApplyResult implements Parcelable {
    private final AppUniteApplyRecord value;

    public GetActivityUniteApplyResult(AppUniteApplyRecord value) {
        this.value = value;
    }

    public AppUniteApplyRecord getApplyResult() {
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
