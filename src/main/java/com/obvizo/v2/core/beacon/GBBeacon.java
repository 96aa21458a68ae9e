/*
 * Holds one beacon's identifiers (UUID, major, minor) with its server id, name and webzine id,
 * built either from a server JSON object or rebuilt from a Parcel. The Parcel write and read sides
 * must keep the same field order.
 */
package com.obvizo.v2.core.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Beacon object.
 */
public class GBBeacon implements Parcelable, Serializable {

    /**
     * Major and minor are kept as strings so they can be compared directly with the text form of
     * detected beacon identifiers.
     */
    private String mUUID;
    private String mMajor;
    private String mMinor;
    private int mId;
    private String mName;
    private int mWebzineId;

    /**
     * optString and optInt fall back to an empty string or 0 for a missing key, so an incomplete
     * server object still yields a beacon with blank or zero fields.
     */
    public GBBeacon(JSONObject object) {
        try {
            mUUID = object.optString("uuid");
            mMajor = object.optString("major_id");
            mMinor = object.optString("minor_id");
            mId = object.optInt("id");
            mName = object.optString("name");
            mWebzineId = object.optInt("webzine_id");
        } catch (Exception e) {
        }
    }

    public GBBeacon(Parcel parcel) {
        getFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 1;
    }

    /**
     * Reads in the exact order writeToParcel writes: string, string, string, int, string, int;
     * changing one side alone shifts every later field.
     */
    public void getFromParcel(Parcel parcel) {
        mUUID = parcel.readString();
        mMajor = parcel.readString();
        mMinor = parcel.readString();
        mId = parcel.readInt();
        mName = parcel.readString();
        mWebzineId = parcel.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID);
        dest.writeString(mMajor);
        dest.writeString(mMinor);
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeInt(mWebzineId);
    }

    /**
     * Used by Android to rebuild the beacon when a Parcel is unmarshalled, delegating to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<GBBeacon> CREATOR = new Parcelable.Creator<GBBeacon>() {
        @Override
        public GBBeacon createFromParcel(Parcel parcel) {
            return new GBBeacon(parcel);
        }

        @Override
        public GBBeacon[] newArray(int size) {
            return new GBBeacon[size];
        }
    };

    /**
     * These identifier getters feed the case-insensitive matching against detected beacons.
     */
    public String getUUID() {
        return mUUID;
    }

    public String getMajorId() {
        return mMajor;
    }

    public String getMinorId() {
        return mMinor;
    }

    public int getId(){
        return mId;
    }

    @Override
    public String toString() {
        return "GBBeacon{" +
                "mUUID='" + mUUID + '\'' +
                ", mMajor='" + mMajor + '\'' +
                ", mMinor='" + mMinor + '\'' +
                ", mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mWebzineId='" + mWebzineId + '\'' +
                '}';
    }
}
