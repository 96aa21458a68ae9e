/*
 * Loyalty check-in tests. A sighting is passed to GBBeaconManager.sendBroadcastMessage with a
 * given distance, and the punches of section 7's card are read back from `data`, which the server
 * increments in place on each punch request. The tests check when a punch happens, the refresh
 * broadcast and notification that follow, and that a failed request leaves a later sighting free
 * to punch.
 */
package com.obvizo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obvizo.v2.core.beacon.GBBeaconManager;
import com.obvizo.v2.core.loyalty.data.LoyaltyManager;
import com.obvizo.v2.core.loyalty.punch.fragments.LoyaltyListPunchBaseFragment;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.models.loyalty.GBPunchCard;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LoyaltyTest extends AppTestCase {

    @Before
    public void setLoyaltySection() {
        // The server finds the card by the section_id query parameter, so this must match the
        // punchcards key "7"; commit writes before the test goes on.
        app.getSharedPreferences(Settings.PREFERENCES_NAME, 0).edit().putString("loyalty_card_punch_section_id", "7").commit();
    }

    /** The punches of the card on the stand-in **/
    private int punches() {
        // optInt gives 0 while the card has no punches entry yet.
        return data.optJSONObject("webzines").optJSONObject("42").optJSONObject("punchcards").optJSONObject("7").optInt("punches");
    }

    private void beaconFound(String minor, int distance) {
        // The distance is passed directly; the rssi only fills the beacon. Idling runs the work
        // the broadcast posts to the main thread.
        GBBeaconManager.getInstance().sendBroadcastMessage(app, beacon(minor, -100), distance);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves time to a request that should not have been sent **/
    private static void settle() throws InterruptedException {
        // A fixed wait, unlike await, for checks that something did not happen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardBeaconNearbyChecksIn() throws Exception {
        beaconFound("2", 50);

        // The punch request is answered in the background; the notification shows up only after it
        // completes.
        await(() -> !notifications().isEmpty());
        assertEquals(1, punches());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The refresh broadcast is expected to be the last one sent.
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(LoyaltyListPunchBaseFragment.BROADCAST_LOYALTY_REFRESH_DATA_INTENT_ACTION, refresh.getAction());
        assertEquals("for this app alone", app.getPackageName(), refresh.getPackage());
        assertEquals(1, ((GBPunchCard) refresh.getSerializableExtra(LoyaltyListPunchBaseFragment.BROADCAST_LOYALTY_REFRESH_DATA_EXTRA_PUNCH_OBJECT)).getPunches());
        assertEquals("You're checked in", shadowOf(notifications().get(0)).getContentText());
        assertEquals("obvizo://section=7", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void otherBeaconFarBeaconOrRepeatWithin30sPunchNothing() throws Exception {
        beaconFound("1", 50);
        // Waits until card details are cached, so the later checks concern distance and repeats,
        // not a missing cache.
        await(() -> LoyaltyManager.instance().getPunchCardDetailsCache() != null);
        // Distance 1000 is too far to punch; 50 is near enough.
        beaconFound("2", 1000);
        settle();
        assertEquals(0, punches());

        beaconFound("2", 50);
        await(() -> punches() == 1);
        // A repeat right after a punch, within 30 s, gives no second punch.
        beaconFound("2", 50);
        settle();
        assertEquals(1, punches());
    }

    @Test
    public void failedRequestIsTriedAgainByALaterBeacon() throws Exception {
        // The server answers 401 to the wrong key, so neither the punch nor the notification
        // happens.
        data.put("api_key", "another-key");
        beaconFound("2", 50);
        settle();
        assertEquals(0, punches());
        assertTrue(notifications().isEmpty());

        // Restores the key the server expects; the next sighting must punch, so the failure did
        // not block it.
        data.put("api_key", "demo-api-key");
        beaconFound("2", 50);
        await(() -> punches() == 1);
    }
}
