package com.obvizo.v2.core.geopush;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The hours of one day when a geopush may be sent: start and end as HHMM, e.g. 1405 for 14:05.
 */
public class GeopushTimeSlots implements Serializable {

    private final int mDay;
    private final int mStart;
    private final int mEnd;

    public GeopushTimeSlots(JSONObject object) {
        mDay = object.optInt("day");
        mStart = object.optInt("start");
        mEnd = object.optInt("end");
    }

    /** Monday 1 to Sunday 7 **/
    public int getDay() {
        return mDay;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }
}
