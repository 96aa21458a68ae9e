/*
 * Reads the app's user-facing texts from its string resources through the application's Resources,
 * so it works only once GBApplication has been created.
 */
package com.obvizo.v2.core.data.languages;

import com.obvizo.gogetta.R;
import com.obvizo.v2.GBApplication;

/**
 * The app's texts.
 */
public class Languages {

    public static String getYoureCheckedIn() {
        return GBApplication.getAppResources().getString(R.string.youre_checked_in);
    }
}
