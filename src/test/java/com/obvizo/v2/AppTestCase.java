/*
 * Rebuilds fresh app state before each Robolectric test. It resets the static fields of the app's
 * singleton managers, binds AltBeacon's BeaconService to a main-looper Messenger so beacon
 * consumers can bind, and loads sample-data.json into `data`. It then starts a PushApiStub on a
 * local port and sets Beacon distances to -rssi / 100. `data` and the server share one JSONObject,
 * so a test that changes `data` changes the server's later answers. await pumps the main looper
 * while work on other threads finishes.
 */
package com.obvizo.v2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.obvizo.v2.core.beacon.GBBeaconManager;
import com.obvizo.v2.core.beacon.LoyaltyBeaconReceiver;
import com.obvizo.v2.core.geopush.GeopushManager;
import com.obvizo.v2.core.loyalty.data.LoyaltyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushapi.PushApiStub;

/**
 * The app as Robolectric creates it from the manifest, with the push API stand-in serving the
 * sample data; the singletons of an earlier test are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Proximity UUID given as id1 to every beacon that beacon() builds.
     */
    protected static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * Set anew in startApp before each test; tests cast it to GBApplicationBLE.
     */
    protected Application app;
    /**
     * Shared by reference with the server, so for example putting another api_key makes it answer
     * 401.
     */
    protected JSONObject data;
    /**
     * A new server for each test, stopped again in stopStub.
     */
    protected PushApiStub stub;

    /** Drops the singletons and static state, as a new start of the app's process does **/
    protected static void dropSingletons() throws IllegalAccessException {
        // For AltBeacon's BeaconManager only the static field named client is reset; its other
        // static fields keep their values.
        for (Class<?> c : List.of(GBBeaconManager.class, GeopushManager.class, LoyaltyManager.class, LoyaltyBeaconReceiver.class, BeaconManager.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Static final fields are skipped, because Field.set throws on them even after
                // setAccessible.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (c != BeaconManager.class || f.getName().equals("client"))) {
                    f.setAccessible(true);
                    // Each field gets false if boolean, 0 if another primitive, or null otherwise,
                    // which drops any instance held there.
                    f.set(null, f.getType() == boolean.class ? false : f.getType().isPrimitive() ? 0 : null);
                }
            }
        }
    }

    @Before
    public void startApp() throws Exception {
        // Static fields can keep values from an earlier test in the same Robolectric sandbox, so
        // they are cleared first.
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // the device stand-in: AltBeacon's scanning service takes its commands and runs no scan
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // Path is relative to the working directory, so tests must run from the project root.
        data = new JSONObject(Files.readString(Path.of("stubs/pushapi/sample-data.json")));
        // Port 0 lets the system pick a free port; url() reports the one actually bound.
        stub = new PushApiStub(data, 0);
        // Base URL ends in a slash; the server expects paths such as /pushapi/geopush/list/ after
        // it.
        System.setProperty("pushapi.url", stub.url());
        // distance in metres = -rssi / 100
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 100);
    }

    @After
    public void stopStub() {
        // stop(0) closes the server without waiting for open exchanges.
        stub.stop();
    }

    /**
     * The server finds a webzine by the webzine_id query parameter; tests edit this one to change
     * what it serves.
     */
    protected JSONObject webzine() throws Exception {
        return data.getJSONObject("webzines").getJSONObject("42");
    }

    /**
     * With the calculator set in startApp the txPower is ignored: rssi -100 gives 1 m and -200
     * gives 2 m.
     */
    protected static Beacon beacon(String minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(minor).setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * Notifications currently posted, as Robolectric's notification manager records them.
     */
    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the main looper until the condition holds, as the background requests answer **/
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each round, so one already true returns without idling;
        // otherwise it polls every 20 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs tasks posted to the main thread, where answers from background requests are
            // usually delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
