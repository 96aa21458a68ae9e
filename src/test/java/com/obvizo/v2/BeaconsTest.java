/*
 * Robolectric tests of beacon loading and monitoring. BeaconLoaderService is run by hand through
 * Robolectric's IntentService controller. The tests then check whether AltBeacon's BeaconManager
 * has a bound consumer, whether beacons were saved, and the background scan period. They also
 * check the broadcasts and the geopush notification that come from entering a region and ranging
 * in it.
 */
package com.obvizo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obvizo.v2.core.beacon.BeaconLoaderService;
import com.obvizo.v2.core.beacon.GBBeaconManager;

import java.lang.reflect.Field;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BeaconsTest extends AppTestCase {

    private void runBeaconLoader() {
        // handleIntent runs the service's intent handling on the test thread, so its effects can
        // be checked as soon as it returns.
        Robolectric.buildIntentService(BeaconLoaderService.class, new Intent()).create().handleIntent();
    }

    @Test
    public void appStartLoadsBeaconsAndMonitorsThem() throws Exception {
        // Robolectric records started services rather than running them, so the loader started at
        // app creation must be run by runBeaconLoader.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconLoaderService.class.getName(), started.getComponent().getClassName());

        runBeaconLoader();

        assertTrue(BeaconManager.getInstanceForApplication(app).isAnyConsumerBound());
        // Clearing the held instance makes hasBeacons answer from what was saved, not from the
        // instance that loaded them.
        GBBeaconManager.mGBBeaconManager = null;
        assertTrue("saved beacons read back", GBBeaconManager.getInstance().hasBeacons());
    }

    @Test
    public void noBeaconsStopsMonitoring() throws Exception {
        GBBeaconManager.getInstance().startMonitoring(true);
        // The binding to BeaconService completes through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BeaconManager.getInstanceForApplication(app).isAnyConsumerBound());

        // The server then answers 401, so the loader gets no beacons and monitoring is expected to
        // stop.
        data.put("api_key", "another-key");
        runBeaconLoader();

        assertFalse(BeaconManager.getInstanceForApplication(app).isAnyConsumerBound());
    }

    @Test
    public void backgroundMonitoringScansLessOften() throws Exception {
        GBBeaconManager.getInstance().startMonitoring(false);

        // Private field read by reflection; the expected value is 10 min, that is 600000 ms.
        Field period = BeaconManager.class.getDeclaredField("backgroundBetweenScanPeriod");
        period.setAccessible(true);
        assertEquals(10 * 60 * 1000L, period.get(BeaconManager.getInstanceForApplication(app)));
    }

    @Test
    public void beaconsInRangeAreBroadcastAndKnownOnesHandedToGeopushs() throws Exception {
        runBeaconLoader();
        // rssi -100 and -200 give 1 m and 2 m through the distance calculator; minor 1 is in the
        // loaded beacon list, while 99 is not.
        Beacon known = beacon("1", -100);
        Beacon unknown = beacon("99", -200);
        // A region with all ids null matches every beacon.
        Region region = new Region("unique_region", null, null, null);

        ((GBApplicationBLE) app).didEnterRegion(region);
        assertTrue("entering the region starts ranging", BeaconManager.getInstanceForApplication(app).getRangedRegions().contains(region));
        ((GBApplicationBLE) app).didRangeBeaconsInRegion(List.of(known, unknown), region);

        // Each ranged beacon is broadcast, the known or unknown alike, in the order they were
        // ranged.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals(GBBeaconManager.BROADCAST_BEACON_FOUND_INTENT_ACTION, broadcasts.get(0).getAction());
        assertEquals("for this app alone", app.getPackageName(), broadcasts.get(0).getPackage());
        // 100 here is the value for the 1 m beacon.
        assertEquals(100, broadcasts.get(0).getIntExtra(GBBeaconManager.EXTRA_INTENT_DISTANCE_VALUE, -1));
        // 2 m on the iOS scale: 2^1.6 - 0.8
        assertEquals(223, broadcasts.get(1).getIntExtra(GBBeaconManager.EXTRA_INTENT_DISTANCE_VALUE, -1));
        // The beacon itself rides along as a parcelable extra.
        assertEquals("1", ((Beacon) broadcasts.get(0).getParcelableExtra(GBBeaconManager.EXTRA_INTENT_GBBEACON_OBJ)).getId3().toString());
        // the known beacon's area 1 has the geopush "Welcome in!"
        assertEquals(1, notifications().size());
        // Only the known beacon gives a notification, since the unknown one maps to no area.
        assertEquals("Welcome in!", shadowOf(notifications().get(0)).getContentText());
    }
}
