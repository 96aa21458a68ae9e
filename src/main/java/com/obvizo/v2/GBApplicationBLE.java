/*
 * Starts beacon handling when the process starts, then turns region events from the AltBeacon
 * library into ranging: entering the monitored region starts ranging it, leaving it stops ranging,
 * and every ranging result goes to GBBeaconManager. No region events arrive until
 * initBeaconsBootstrapNotifierWithRegion is called, and stopBeaconsBootstrapNotifier ends them.
 */
package com.obvizo.v2;

import android.os.RemoteException;

import com.obvizo.v2.core.beacon.GBBeaconManager;
import com.obvizo.v2.core.common.utils.GBLog;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * The application with beacons: loads them at start, then ranges the beacons of the monitored
 * region while the device is in it.
 */
public class GBApplicationBLE extends GBApplication implements BootstrapNotifier, RangeNotifier {

    private static final String TAG = GBApplicationBLE.class.getSimpleName();

    private RegionBootstrap mRegionBootstrap;

    @Override
    public void onCreate() {
        // super runs first, so getAppContext and getAppResources already return this application
        // when the beacons are initialised.
        super.onCreate();
        GBBeaconManager.getInstance().initBeacons();
    }

    public void initBeaconsBootstrapNotifierWithRegion(Region region) {
        // The bootstrap calls didEnterRegion, didExitRegion and didDetermineStateForRegion on this
        // object for the given region.
        mRegionBootstrap = new RegionBootstrap(this, region);
    }

    public void stopBeaconsBootstrapNotifier() {
        if (mRegionBootstrap != null) {
            mRegionBootstrap.disable();
            // Cleared after disable, so a second stop call does nothing.
            mRegionBootstrap = null;
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
        // Makes this object receive the ranging results in didRangeBeaconsInRegion.
        beaconManager.addRangeNotifier(this);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            // The failure is only logged, so no beacons are ranged in this region until it is
            // entered again.
            GBLog.e(TAG, "can't start ranging", e);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        try {
            BeaconManager.getInstanceForApplication(this).stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            GBLog.e(TAG, "can't stop ranging", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Passes this application as the context, along with the beacons seen in this ranging
        // pass.
        GBBeaconManager.getInstance().manageBeaconsDetected(this, beacons);
    }
}
