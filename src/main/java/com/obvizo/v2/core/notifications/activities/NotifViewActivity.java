package com.obvizo.v2.core.notifications.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvizo.gogetta.R;
import com.obvizo.v2.core.geopush.Geopush;

/**
 * Shows the geopush given as the extra "geopush" while the app is in the foreground.
 */
public class NotifViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_view);
        showGeopush(getIntent());
    }

    /** Started again while on top (FLAG_ACTIVITY_SINGLE_TOP): shows the new geopush **/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showGeopush(intent);
    }

    private void showGeopush(Intent intent) {
        Geopush geopush = intent.getParcelableExtra("geopush");
        if (geopush != null) {
            ((TextView) findViewById(R.id.notif_view_message)).setText(geopush.getMessage());
        }
    }
}
