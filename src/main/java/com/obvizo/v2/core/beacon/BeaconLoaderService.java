package com.obvizo.v2.core.beacon;

import android.app.IntentService;
import android.content.Intent;

import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.geopush.PushAPIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Loads the beacons data from the server.
 */
public class BeaconLoaderService extends IntentService
{

    private static final String SERVICE_NAME = BeaconLoaderService.class.getName();


  /*********************************************************************************************
   **
   **
   ** SERVICE
   **
   **
   *********************************************************************************************/

    public BeaconLoaderService()
    {
        super(SERVICE_NAME);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        GBLog.d(SERVICE_NAME, "handling intent");
        GBBeaconManager beaconManager = GBBeaconManager.getInstance();
        JSONArray result = PushAPIUtils.getBeaconsList();

        if(result != null)
        {
            try {
                List<GBBeacon> beaconsList = convertJsonArrayToList(result);
                if (!beaconsList.isEmpty()) {
                    beaconManager.setAndSaveBeacons(beaconsList);
                }
            } catch (Exception e) {
                GBLog.e(SERVICE_NAME, "error on refreshing beacons", e);
            }
        }

        if (beaconManager.hasBeacons())
        {
            beaconManager.startMonitoring(true);
        } else
        {
            beaconManager.stopMonitoring();
        }
    }


    /**
     * Prepares the server data for live use
     * @param array the data retrieved from the server in an array
     * @return a list of beacons in live form
     * @throws Exception if an element of the array is not a JSON object
     */
    private List<GBBeacon> convertJsonArrayToList(JSONArray array) throws Exception {

        List<GBBeacon> beaconsList = new ArrayList<>();

        int length = array.length();
        for (int i = 0; i < length; ++i) {
            beaconsList.add(new GBBeacon(array.getJSONObject(i)));
        }

        return beaconsList;
    }

}
