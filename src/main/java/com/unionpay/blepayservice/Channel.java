/*
 * Implements Parcelable so a Channel can be passed through a binder call. The service goes across
 * as its binder and is rebuilt as an IBLETransCMDService on the other side.
 */
package com.unionpay.blepayservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A logic channel opened for the TSM service app: its number, the SELECT response in hex and the
 * service that transmits APDUs on it.
 */
public class Channel implements Parcelable {
    private final int number;
    private final String selectResponse;
    private final IBLETransCMDService transCMDService;

    public Channel(int number, String selectResponse, IBLETransCMDService transCMDService) {
        this.number = number;
        this.selectResponse = selectResponse;
        this.transCMDService = transCMDService;
    }

    public int getNumber() {
        return number;
    }

    public String getSelectResponse() {
        return selectResponse;
    }

    public IBLETransCMDService getTransCMDService() {
        return transCMDService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order int, string, binder must match the read order in createFromParcel.
        dest.writeInt(number);
        dest.writeString(selectResponse);
        // transCMDService must not be null here.
        dest.writeStrongBinder(transCMDService.asBinder());
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads happen in the order they were
            // written; asInterface returns the local object inside one process and a proxy across
            // processes.
            return new Channel(source.readInt(), source.readString(),
                    IBLETransCMDService.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
