/*
 * Tests when GeopushManager shows a geopush. Inputs are area distances passed in a SparseIntArray,
 * or geofence triggers by geopush id. serveRules replaces webzine 42's geopush list with rules for
 * send delay, active flag, date period, weekly time slots, sending on exit or after a stay, and
 * enter and exit radii. Results are read from Robolectric's notification manager, from the
 * activity started when the app is in the foreground, and from the pings the server records.
 */
package com.obvizo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.SparseIntArray;
import android.widget.TextView;

import com.obvizo.gogetta.R;
import com.obvizo.v2.core.geopush.Geopush;
import com.obvizo.v2.core.geopush.GeopushManager;
import com.obvizo.v2.core.geopush.PushAPIUtils;
import com.obvizo.v2.core.notifications.activities.NotifViewActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GeopushTest extends AppTestCase {

    /**
     * One-entry map from area id to distance; tests check notifications right after the call
     * returns.
     */
    private static void inRange(int areaId, int distance) {
        SparseIntArray areas = new SparseIntArray();
        areas.put(areaId, distance);
        GeopushManager.getInstance().manageGeopushWithAreaid(areas);
    }

    private String link(int notification) {
        // Data URI of the intent wrapped in the notification's PendingIntent.
        return shadowOf(notifications().get(notification).contentIntent).getSavedIntent().getDataString();
    }

    /**
     * The tags are compared with geopush ids below, so each notification is expected to be tagged
     * with its geopush's id.
     */
    private List<String> shownIds() {
        return Arrays.stream(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
                .map(StatusBarNotification::getTag).sorted().collect(Collectors.toList());
    }

    @Test
    public void beaconGeopushInBackgroundIsNotifiedPingedAndKeptShown() throws Exception {
        inRange(1, 100);

        assertEquals(1, notifications().size());
        assertEquals("Welcome in!", shadowOf(notifications().get(0)).getContentText());
        assertEquals("obvizo://section=5&item=8", link(0));
        // The ping goes out in the background, so await idles the main looper until the server has
        // recorded it.
        await(() -> stub.pings.size() == 1);
        assertEquals("10", stub.pings.get(0).get("geopush_id"));
        assertEquals("sent", stub.pings.get(0).get("event"));

        // Simulates a process restart; still one notification afterwards means the sent state
        // outlives the in-memory singletons.
        dropSingletons();
        inRange(1, 100);
        assertEquals("sent once only, after a new start too", 1, notifications().size());
    }

    @Test
    public void beaconGeopushInForegroundOpensNotifView() throws Exception {
        // A resumed activity puts the app in the foreground, where the geopush opens
        // NotifViewActivity instead of posting a notification.
        Robolectric.buildActivity(Activity.class).setup();

        inRange(1, 100);

        Intent started = shadowOf(app).getNextStartedActivity();
        // Builds the activity from the recorded intent to read the message it shows.
        NotifViewActivity activity = Robolectric.buildActivity(NotifViewActivity.class, started).setup().get();
        assertEquals("Welcome in!", ((TextView) activity.findViewById(R.id.notif_view_message)).getText().toString());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void geofenceTriggerShowsItsGeopush() throws Exception {
        // An id the data has no geopush for gives no notification.
        GeopushManager.getInstance().notifyGeofenceTrigerredForGeopushId("999");
        assertTrue(notifications().isEmpty());

        GeopushManager.getInstance().notifyGeofenceTrigerredForGeopushId("11");
        assertEquals("Our shop is around the corner", shadowOf(notifications().get(0)).getContentText());
        assertEquals("obvizo://section=6", link(0));
    }

    @Test
    public void pushApiCallsForOtherCallers() throws Exception {
        assertEquals(900, PushAPIUtils.getGeofencesList().getJSONObject(0).getInt("id"));
        PushAPIUtils.doPushPing("3");
        // Asserted without await: the server records the ping before it answers, so it is there
        // once the call has returned.
        assertEquals("3", stub.pings.get(0).get("notification_id"));

        data.put("api_key", "another-key");
        // With a wrong key the server answers 401, and the list comes back null.
        assertNull(PushAPIUtils.getGeofencesList());
    }

    private void serveRules() throws Exception {
        // Maps Calendar's Sunday = 1 … Saturday = 7 onto Monday = 1 … Sunday = 7: Monday 2 gives
        // (2+5)%7+1 = 1, Sunday 1 gives 6+1 = 7.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Rule 24's slot is today and rule 25's is tomorrow (today % 7 + 1, so Sunday 7 wraps to
        // Monday 1); both slots span the whole day, 0 to 2400.
        webzine().put("geopush", new JSONArray(String.format("""
            [{"id": 20, "area_id": 2, "type": "beacon", "active": true, "send_on": 2, "enter_radius": 300, "exit_radius": 500},
             {"id": 21, "area_id": 3, "type": "beacon", "active": true, "send_on": 3, "send_after": 0, "enter_radius": 300, "exit_radius": 500},
             {"id": 22, "active": true, "day_period_start": "2000-01-01", "day_period_end": "2001-01-01"},
             {"id": 23, "active": true, "day_period_start": "2000-01-01", "day_period_end": "2999-01-01"},
             {"id": 24, "active": true, "time_slots": [{"day": %d, "start": 0, "end": 2400}]},
             {"id": 25, "active": true, "time_slots": [{"day": %d, "start": 0, "end": 2400}]},
             {"id": 26, "active": true, "send_delay": 3600000},
             {"id": 27, "active": false},
             {"id": 28, "area_id": 4, "type": "beacon", "active": true, "send_on": 2, "send_delay": 3600000, "enter_radius": 300, "exit_radius": 500}]""", today, today % 7 + 1)));
    }

    @Test
    public void sendDelayAndActiveFlag() throws Exception {
        serveRules();
        // The second trigger of 26 falls within its 3600000 ms (1 h) send delay; 27 is inactive.
        for (String id : new String[] {"26", "26", "27"}) {
            GeopushManager.getInstance().notifyGeofenceTrigerredForGeopushId(id);
        }
        assertEquals("not again within the send delay, never when inactive", List.of("26"), shownIds());
    }

    @Test
    public void datePeriodAndTimeSlots() throws Exception {
        serveRules();
        // Rule 22's period has ended, and 25's slot is for tomorrow.
        for (String id : new String[] {"22", "23", "24", "25"}) {
            GeopushManager.getInstance().notifyGeofenceTrigerredForGeopushId(id);
        }
        assertEquals("within the period, within today's slot", List.of("23", "24"), shownIds());
    }

    @Test
    public void sendOnExitOrAfterStayingWithEnterAndExitRadius() throws Exception {
        serveRules();
        // Area 2 has enter radius 300 and exit radius 500: 100 is inside, 400 still within the
        // exit radius, and 600 counts as leaving.
        inRange(2, 100);
        inRange(2, 400);
        assertTrue("entered, then still within the exit radius", notifications().isEmpty());
        inRange(2, 600);
        assertEquals("left", 1, notifications().size());

        inRange(3, 100);
        assertEquals(1, notifications().size());
        // Lets the clock move on between the two sightings of area 3, whose rule has send_after 0.
        Thread.sleep(5);
        inRange(3, 100);
        assertEquals("stayed", 2, notifications().size());

        // Rule 28: a last-shown time of now puts the entry inside its one-hour send delay;
        // resetting it to 0 lets the exit at 600 send.
        Geopush delayed = GeopushManager.getInstance().getGeopushesByAreaId("4").get(0);
        delayed.setLastTimestampPushShown(System.currentTimeMillis());
        inRange(4, 100);
        delayed.setLastTimestampPushShown(0);
        inRange(4, 600);
        assertEquals("entered within the send delay, left after it", 3, notifications().size());
    }
}
