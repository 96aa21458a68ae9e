/*
 * Keeps the app-wide list of known beacons, seeded from the DataManager cache when the singleton
 * is built and replaced when BeaconLoaderService delivers a fresh server list. After loading, that
 * service calls startMonitoring or stopMonitoring depending on whether any beacons are known.
 * startMonitoring sets up the AltBeacon region and parser once, then adjusts scan periods.
 * Detected beacons passed to manageBeaconsDetected get a rescaled distance, are broadcast inside
 * the app one by one, and the matched ones are handed to GeopushManager as a map from beacon id to
 * distance.
 */
package com.obvizo.v2.core.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.obvizo.gogetta.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.GBApplicationBLE;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.geopush.GeopushManager;
import com.obvizo.v2.data.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * Helper class to manage the Beacon monitoring and send messages when in range.
 * It's also responsible for preparing everything and organizing the beacons actions.
 */
public class GBBeaconManager {

    /*
      INITIAL DECLARATION
     */

    private static final String TAG = GBBeaconManager.class.getSimpleName();

    /**
     * Action and extra keys for the per-beacon broadcast; LoyaltyBeaconReceiver reads the beacon
     * and the int distance with these same keys.
     */
    public static final String BROADCAST_BEACON_FOUND_INTENT_ACTION = GBBeaconManager.class.getName() + ".BROADCAST_BEACON_FOUND_INTENT_ACTION";
    public static final String EXTRA_INTENT_GBBEACON_OBJ = GBBeaconManager.class.getName() + ".EXTRA_INTENT_GBBEACON_OBJ";

    public static final String EXTRA_INTENT_DISTANCE_VALUE = GBBeaconManager.class.getName() + "EXTRA_INTENT_DISTANCE_VALUE";

    /**
     * The constructor replaces this with the cached list, falling back to an empty list when the
     * cache returns null.
     */
    private List<GBBeacon> mBeacons = new ArrayList<>();

    /**
     * A region packages up the beacon parameters that need to match in order
     * for a beacon event to be candidate to trigger one of the callbacks.
     */
    private Region mRegion;

    /*
        AUTO CREATION
     */

    /** Global and unique GBBeaconManager object initialized on getInstance() **/
    public static GBBeaconManager mGBBeaconManager;


    private GBBeaconManager(){
        mBeacons = getBeaconsFromCache();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and read the cache only
     * once.
     */
    public static synchronized GBBeaconManager getInstance() {

        if(mGBBeaconManager == null) {
            mGBBeaconManager = new GBBeaconManager();
        }

        return mGBBeaconManager;
    }

    /*
      BEACONS
     */

    public void initBeacons()
    {
        refreshBeaconsAndStartMonitoring();
    }

    private List<GBBeacon> getBeaconsFromCache() {
        List<GBBeacon> beacons = DataManager.instance().getBeacons();
        // Substituting an empty list keeps hasBeacons and the matching loop from touching a null
        // list.
        return beacons == null ? new ArrayList<GBBeacon>() : beacons;
    }

    private void saveBeaconsToCache()
    {
        DataManager.instance().saveBeacons(mBeacons);
    }

    private void refreshBeaconsAndStartMonitoring() {
        GBLog.d(TAG, "refreshBeaconsAndStartMonitoring");
        // The refresh runs asynchronously in the IntentService, which itself decides whether
        // monitoring starts or stops once the download finishes.
        GBApplication.getAppContext().startService(new Intent(GBApplication.getAppContext(),
                BeaconLoaderService.class));
    }

    public boolean hasBeacons() {
        return !mBeacons.isEmpty();
    }

    /**
     * Replaces the in-memory list by reference, then persists it so the next process start can
     * read it from the cache.
     */
    public void setAndSaveBeacons(List<GBBeacon> listBeacon) {
        GBLog.d(TAG, "setAndSaveBeacons");
        mBeacons = listBeacon;
        saveBeaconsToCache();
    }

    /*
      BEACONS MANAGEMENT ON RECEIVING BROADCAST (communication iBeacon to Android)
    */


    public void startMonitoring(boolean isOnForeground) {
        GBLog.d(TAG, "startMonitoring: isOnForeground: " + isOnForeground);

        Resources res = GBApplication.getAppResources();

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(GBApplication.getAppContext());

        // The region, parser and bootstrap notifier are set up only on the first call; later calls
        // only change scan periods. The region matches the UUID from resources with any major and
        // minor, because those identifiers are null.
        if (mRegion == null) {

            mRegion = new Region("unique_region", Identifier.parse(res.getString(R.string.beacon_uuid)), null, null);

            try {
                String beaconLayout = Settings.getGbsettingsBeaconsLayout();
                // A null or empty layout leaves the parser list unchanged. A layout that fails to
                // parse is logged, and region setup still continues.
                if (beaconLayout != null && !beaconLayout.isEmpty()) {
                    beaconManager.getBeaconParsers().add(new BeaconParser()
                            .setBeaconLayout(beaconLayout));
                }
            } catch (Exception e) {
                GBLog.e(TAG, e.getMessage(), e);
            }

            ((GBApplicationBLE) GBApplication.getAppContext()).initBeaconsBootstrapNotifierWithRegion(mRegion);
        }

        // pause between scans: 1 minute when active, 10 minutes when inactive
        long activeScanPeriod = 60 * 1000L;
        long inactiveScanPeriod = 10 * 60 * 1000L;

        // In the foreground, background scans pause 1 minute and foreground scans run with no
        // pause; otherwise the pauses are 10 minutes and 1 minute.
        beaconManager.setBackgroundBetweenScanPeriod(isOnForeground ? activeScanPeriod : inactiveScanPeriod);
        beaconManager.setForegroundBetweenScanPeriod(isOnForeground ? 0 : activeScanPeriod);
    }

    /**
     * mRegion stays set, so a later startMonitoring call only updates the scan periods.
     */
    public void stopMonitoring() {
        ((GBApplicationBLE) GBApplication.getAppContext()).stopBeaconsBootstrapNotifier();
    }

    public void manageBeaconsDetected(Context context, Collection<Beacon> collection) {

        GBLog.d(TAG, "GBBeaconManager.managerBeaconsDetected");
        // Keyed by GBBeacon id; if two detections map to the same id, the later put overwrites the
        // earlier distance.
        SparseIntArray listDetectedBeaconsAreaId = new SparseIntArray();

        for (Beacon beacon : collection) {
            double distance = beacon.getDistance();

            // convert the distance to the iOS distance scale
            if (distance > 1.8f) {
                // Distances up to 1.8 pass through unchanged; above it, for example, 3.0 becomes
                // 3.0^1.6 − 0.8 ≈ 5.80 − 0.8 ≈ 5.00.
                distance = Math.pow(distance, 1.6f) - 0.8f;
            }

            // Identifiers are compared in their string form against the known beacon list.
            GBBeacon retrieveBeacon = retrieveGBBeaconCorrespondingOnBeaconDetected(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
            if (retrieveBeacon != null) {
                // Only known beacons enter the map, with the distance scaled by 100 and truncated,
                // so 5.00 becomes 500.
                listDetectedBeaconsAreaId.put(retrieveBeacon.getId(), (int) (distance * 100));
                GBLog.d(TAG, "UUID = " + beacon.getId1() + "     major = " + beacon.getId2() + "    minor = " + beacon.getId3() + "        distance = " + distance);

            }
            // Every detected beacon is broadcast, whether or not it matches a known one.
            sendBroadcastMessage(context, beacon, (int) (distance * 100));
        }

        // Called even when the map is empty, so the geopush side receives a result on each
        // detection pass.
        GeopushManager.getInstance().manageGeopushWithAreaid(listDetectedBeaconsAreaId);
    }

    /**
     * Retrieve the beacon corresponding to the values, if exist.
     */
    private GBBeacon retrieveGBBeaconCorrespondingOnBeaconDetected(String uuid, String major, String minor) {

        // Linear search where the first match wins; equalsIgnoreCase lets hex identifiers match
        // regardless of letter case.
        for (GBBeacon item : mBeacons) {
            if (item.getUUID().equalsIgnoreCase(uuid) && item.getMajorId().equalsIgnoreCase(major) && item.getMinorId().equalsIgnoreCase(minor)) {
                return item;
            }
        }

        return null;

    }

    /**
     * send broadcast message
     */
    public void sendBroadcastMessage(Context context, Beacon beacon, int distance) {

        // A null beacon is skipped without any broadcast.
        if (beacon != null) {
            final Intent broadcastIntent = new Intent(BROADCAST_BEACON_FOUND_INTENT_ACTION);
            // Setting the package limits delivery to receivers inside this app.
            broadcastIntent.setPackage(context.getPackageName());
            broadcastIntent.putExtra(EXTRA_INTENT_GBBEACON_OBJ, beacon);
            broadcastIntent.putExtra(EXTRA_INTENT_DISTANCE_VALUE, distance);
            context.sendBroadcast(broadcastIntent);
        }
    }

}
