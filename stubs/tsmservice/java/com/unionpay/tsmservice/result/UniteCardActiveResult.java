// Stand-in for the TSM service SDK (com.unionpay.tsmservice): the answer to an activation. It carries nothing
// but its type.
package com.unionpay.tsmservice.result;

import android.os.Parcel;
import android.os.Parcelable;

public class UniteCardActiveResult implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
