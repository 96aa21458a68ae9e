package com.obvizo.v2.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvizo.gogetta.R;
import com.obvizo.v2.GBApplication;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class Settings {

    public static final String PREFERENCES_NAME = "gbsettings";

    private static SharedPreferences getPreferences() {
        return GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getWebzineid() {
        return getPreferences().getString("webzine_id", GBApplication.getAppResources().getString(R.string.webzine_id));
    }

    public static String getGbsettingsBeaconsLayout() {
        return getPreferences().getString("gbsettings_beacons_layout", GBApplication.getAppResources().getString(R.string.beacons_layout));
    }

    /** The name of the alert sound in res/raw, null for the default sound **/
    public static String getGbsettingsNotifviewAlertsound() {
        return getPreferences().getString("gbsettings_notifview_alertsound", null);
    }

    /** The section of the loyalty punch card, null when the app has none **/
    public static String getLoyaltyCardPunchSectionId() {
        return getPreferences().getString("loyalty_card_punch_section_id", null);
    }
}
