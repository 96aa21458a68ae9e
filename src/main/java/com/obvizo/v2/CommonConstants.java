package com.obvizo.v2;

public class CommonConstants {

    /** Scheme of the app's deep links, as in obvizo://section=12&item=3 **/
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";

    /** Preference file of the statistics, where the device token is kept **/
    public static final String STAT_SHARED_PREFERENCES = "stat_shared_preferences";
}
