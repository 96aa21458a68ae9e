/*
 * Keeps the beacons and the geopushs' state as Java-serialized files in the app's private files
 * directory, and fetches the geopush list from the push API through PushAPIUtils. Reads return
 * null instead of throwing, whether the file is missing or unreadable, and writes only log their
 * failures, so callers must handle null. Each save replaces the whole file.
 */
package com.obvizo.v2.core.data.content;

import android.util.SparseArray;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.beacon.GBBeacon;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.geopush.Geopush;
import com.obvizo.v2.core.geopush.PushAPIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's data: the beacons and the geopushs' shown state, kept in the app's files, and the
 * geopush list from the push API.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private static final String BEACONS_FILE = "beacons.dat";
    private static final String ACTIVE_GEOPUSHS_FILE = "active_geopushs.dat";

    private static DataManager mInstance;

    public static synchronized DataManager instance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    /** @return the saved beacons, null when none were saved **/
    @SuppressWarnings("unchecked")
    public List<GBBeacon> getBeacons() {
        // The cast is unchecked: a file holding some other element type fails only when its
        // elements are used.
        return (List<GBBeacon>) readObject(BEACONS_FILE);
    }

    public void saveBeacons(List<GBBeacon> beacons) {
        // Copies into an ArrayList so that the written object is Serializable, whatever List
        // implementation the caller passes.
        writeObject(BEACONS_FILE, new ArrayList<>(beacons));
    }

    /** @return the push API's geopush list, null when there is none **/
    public JSONObject getGeopushs() {
        InputStream stream = PushAPIUtils.getGeopushList();
        // A null stream means there is no list; no parsing is tried.
        if (stream == null) {
            return null;
        }
        try {
            // A read error and malformed JSON both end in the catch and give null.
            return new JSONObject(Utils.getTextFromStream(stream));
        } catch (Exception e) {
            GBLog.e(TAG, "can't read the geopush list", e);
            return null;
        }
    }

    /** @return the geopushs with the shown state saved by saveActiveGeopushs, null when none **/
    @SuppressWarnings("unchecked")
    public List<Geopush> getActiveGeopushs() {
        return (List<Geopush>) readObject(ACTIVE_GEOPUSHS_FILE);
    }

    public void saveActiveGeopushs(SparseArray<Geopush> geopushs) {
        ArrayList<Geopush> list = new ArrayList<>();
        // SparseArray is not Serializable, so its values are copied into a list in ascending key
        // order. The keys are dropped, and getActiveGeopushs returns a plain list.
        for (int i = 0; i < geopushs.size(); i++) {
            list.add(geopushs.valueAt(i));
        }
        writeObject(ACTIVE_GEOPUSHS_FILE, list);
    }

    private Object readObject(String fileName) {
        // Needs GBApplication.onCreate to have run, as getAppContext is used to find the files
        // directory.
        File file = new File(GBApplication.getAppContext().getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            GBLog.e(TAG, "can't read " + fileName, e);
            return null;
        }
    }

    private void writeObject(String fileName, Serializable object) {
        File file = new File(GBApplication.getAppContext().getFilesDir(), fileName);
        // FileOutputStream truncates any earlier file. If writing fails partway, a later read logs
        // the error and returns null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            GBLog.e(TAG, "can't write " + fileName, e);
        }
    }
}
