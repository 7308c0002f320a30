package com.lansatec.yalgaar_api;

import android.os.Parcel;
import android.os.Parcelable;

import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;

/**
 * A received message in a form a broadcast can carry; its text is the payload.
 */
public class ParcelableYalgaarMessage extends YalgaarMessage implements Parcelable {

    ParcelableYalgaarMessage(byte[] payload, int qos, boolean retained) {
        super(payload);
        setQos(qos);
        setRetained(retained);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(getPayload());
        parcel.writeInt(getQos());
        parcel.writeInt(isRetained() ? 1 : 0);
    }

    public static final Parcelable.Creator<ParcelableYalgaarMessage> CREATOR = new Parcelable.Creator<ParcelableYalgaarMessage>() {
        @Override
        public ParcelableYalgaarMessage createFromParcel(Parcel parcel) {
            return new ParcelableYalgaarMessage(parcel.createByteArray(), parcel.readInt(), parcel.readInt() == 1);
        }

        @Override
        public ParcelableYalgaarMessage[] newArray(int size) {
            return new ParcelableYalgaarMessage[size];
        }
    };

    @Override
    public String toString() {
        return new String(getPayload());
    }
}
