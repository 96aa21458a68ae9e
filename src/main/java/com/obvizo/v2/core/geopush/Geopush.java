/*
 * Holds one geopush parsed from a push API JSON object: the message, where a tap leads, and the
 * sending rules (trigger, delay, radii, date range and time slots for each day). It also holds
 * runtime state about whether it was shown and whether the device is in its region. It is
 * Serializable so that DataManager can save it, and it travels in intents by writing that same
 * serialized form into a Parcel. setWasInRegion records the moment of entry, from which the time
 * spent in the region can be measured against getSendAfter.
 */
package com.obvizo.v2.core.geopush;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geopush object: a notification sent near a beacon area or on a geofence, with the rules of
 * its sending and its state.
 */
public class Geopush implements Parcelable, Serializable {

    private int mId;
    private int mAreaId;
    private boolean mIsBeacon;
    private boolean mActive;
    private String mMessage;
    private String mAction;
    private String mSectionId;
    private String mItemId;
    private String mUrl;
    /** in milliseconds; 0 sends the geopush only once **/
    private long mSendDelay;
    /** 1 on entering the area, 2 on leaving it, 3 after staying mSendAfter ms in it **/
    private int mSendOn;
    private long mSendAfter;
    private int mEnterRadius;
    private int mExitRadius;
    /** yyyy-MM-dd **/
    private String mDayPeriodStart;
    private String mDayPeriodEnd;
    private Map<Integer, GeopushTimeSlots> mTimeSlotsByDay = new HashMap<>();

    /**
     * Runtime state set by the app rather than read from the JSON; it is saved and parcelled along
     * with the object.
     */
    private boolean mWasShowed;
    private long mLastTimestampPushShown;
    private boolean mWasInRegion;
    private long mInRegionSinceTimestamp = -1;

    public Geopush(JSONObject object) {
        // optInt, optLong and optBoolean give 0 or false for absent or unreadable keys. So a
        // missing send_delay means a single send, and a missing send_on is none of the documented
        // triggers.
        mId = object.optInt("id");
        mAreaId = object.optInt("area_id");
        // Only the exact type text "beacon" counts as a beacon geopush; any other value, or none,
        // does not.
        mIsBeacon = "beacon".equals(object.optString("type"));
        mActive = object.optBoolean("active");
        mMessage = PushAPIUtils.retrieveStringValueFromJsonObject(object, "message", null);
        mAction = PushAPIUtils.retrieveStringValueFromJsonObject(object, "action", null);
        mSectionId = PushAPIUtils.retrieveStringValueFromJsonObject(object, "section_id", null);
        mItemId = PushAPIUtils.retrieveStringValueFromJsonObject(object, "item_id", null);
        mUrl = PushAPIUtils.retrieveStringValueFromJsonObject(object, "url", null);
        mSendDelay = object.optLong("send_delay");
        mSendOn = object.optInt("send_on");
        mSendAfter = object.optLong("send_after");
        mEnterRadius = object.optInt("enter_radius");
        mExitRadius = object.optInt("exit_radius");
        mDayPeriodStart = PushAPIUtils.retrieveStringValueFromJsonObject(object, "day_period_start", null);
        mDayPeriodEnd = PushAPIUtils.retrieveStringValueFromJsonObject(object, "day_period_end", null);
        JSONArray timeSlots = object.optJSONArray("time_slots");
        // The null check in the loop condition makes a missing time_slots array give no slots. Two
        // slots for the same day keep only the later one.
        for (int i = 0; timeSlots != null && i < timeSlots.length(); i++) {
            GeopushTimeSlots slot = new GeopushTimeSlots(timeSlots.optJSONObject(i));
            mTimeSlotsByDay.put(slot.getDay(), slot);
        }
    }

    /** Parcelled as its serialized form **/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object, runtime state included, so the shown state and region state
        // arrive with it; CREATOR reads it back.
        dest.writeSerializable(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Geopush> CREATOR = new Parcelable.Creator<Geopush>() {
        @Override
        public Geopush createFromParcel(Parcel parcel) {
            return (Geopush) parcel.readSerializable();
        }

        @Override
        public Geopush[] newArray(int size) {
            return new Geopush[size];
        }
    };

    public int getId() {
        return mId;
    }

    public int getAreaId() {
        return mAreaId;
    }

    public boolean isBeacon() {
        return mIsBeacon;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getAction() {
        return mAction;
    }

    public String getSectionId() {
        return mSectionId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getSendDelay() {
        return mSendDelay;
    }

    public int getSendOn() {
        return mSendOn;
    }

    public long getSendAfter() {
        return mSendAfter;
    }

    public int getEnterRadius() {
        return mEnterRadius;
    }

    public int getExitRadius() {
        return mExitRadius;
    }

    public String getDayPeriodStart() {
        return mDayPeriodStart;
    }

    public String getDayPeriodEnd() {
        return mDayPeriodEnd;
    }

    /** @return the date of a yyyy-MM-dd text, null when it is no such date **/
    public Date getDateObject(String date) {
        try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads. parse reads a leading yyyy-MM-dd, may ignore any text after it, and
            // gives midnight of that day in the device's time zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean hasTimeSlots() {
        return !mTimeSlotsByDay.isEmpty();
    }

    /** @param day Monday 1 to Sunday 7 **/
    public GeopushTimeSlots getGeopushTimeSlotsByDay(int day) {
        // Returns null when that day has no slot, and for every day when hasTimeSlots is false.
        return mTimeSlotsByDay.get(day);
    }

    public boolean wasShowed() {
        return mWasShowed;
    }

    public void setWasShowed(boolean wasShowed) {
        mWasShowed = wasShowed;
    }

    public long getLastTimestampPushShown() {
        return mLastTimestampPushShown;
    }

    public void setLastTimestampPushShown(long lastTimestampPushShown) {
        mLastTimestampPushShown = lastTimestampPushShown;
    }

    public boolean wasInRegion() {
        return mWasInRegion;
    }

    /** Keeps the time of entering the region, -1 while out of it **/
    public void setWasInRegion(boolean wasInRegion) {
        // The checks read the old mWasInRegion before it is overwritten, so repeated true calls
        // keep the first entry time. Example: true at 1000 ms and true again at 5000 ms keeps
        // 1000; a false call then gives -1.
        if (!wasInRegion) {
            mInRegionSinceTimestamp = -1;
        } else if (!mWasInRegion) {
            mInRegionSinceTimestamp = System.currentTimeMillis();
        }
        mWasInRegion = wasInRegion;
    }

    public long getInRegionSinceTimestamp() {
        return mInRegionSinceTimestamp;
    }
}
