package com.obvizo.v2.core.geopush;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.notifications.activities.NotifViewActivity;
import com.obvizo.v2.core.notifications.utils.NotificationUtils;
import com.obvizo.v2.data.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Singleton that allows to manage geopush through geofencing or through beacon region state. The goal is to display specific notification based on Backoffice settings
 *
 */
public class GeopushManager {

	private static final String TAG = GeopushManager.class.getSimpleName();
	/**
	 * Each area id maps to every geopush configured for it, in parsing order, so one area can
	 * carry several geopushes.
	 */
	private SparseArray<List<Geopush>> mGeoPushListByAreaId = new SparseArray<List<Geopush>>();
	/**
	 * Holds the same Geopush objects as the area map, so state set through one lookup is seen
	 * through the other.
	 */
	private SparseArray<Geopush> mGeoPushListById = new SparseArray<Geopush>();
	private static GeopushManager mInstance;
	
	private GeopushManager() {
		JSONObject geopushList = DataManager.instance().getGeopushs();
		initializeGeopushListFromJson(geopushList);
	}

	
	private void initializeGeopushListFromJson(JSONObject geopushDataList) {
		// Without a "result" array both maps stay empty and every later lookup finds nothing.
		if(geopushDataList!=null && geopushDataList.has("result")) {
			try {
				JSONArray geopushListArray = geopushDataList.getJSONArray("result");
				int nbGeopush = geopushListArray.length();
				for (int i = 0; i < nbGeopush; i++) {
					Geopush geopush = new Geopush(geopushListArray.getJSONObject(i));
					// A geopush is filed under a single area id.
					int areaId = geopush.getAreaId();
					List<Geopush> geopushListForId = mGeoPushListByAreaId.get(areaId);
					if(geopushListForId==null) {
						geopushListForId = new ArrayList<Geopush>();
					}
					geopushListForId.add(geopush);
					mGeoPushListByAreaId.put(areaId, geopushListForId);
					mGeoPushListById.put(geopush.getId(), geopush);
				}
				
				// Restores the persisted shown flag and last-shown time onto the freshly parsed
				// objects; saved entries whose id is no longer in the list are ignored.
				List<Geopush> activeGeopushs = DataManager.instance().getActiveGeopushs();
				if(activeGeopushs!=null) {
					int count = activeGeopushs.size();
					for (int i = 0; i < count; i++) {
						Geopush geopushData = activeGeopushs.get(i);
						Geopush geopush = mGeoPushListById.get(geopushData.getId(),null);
						if(geopush!=null) {
							geopush.setWasShowed(geopushData.wasShowed());
							geopush.setLastTimestampPushShown(geopushData.getLastTimestampPushShown());
						}
					}
				}
			} catch (Exception e) {
				// An exception stops parsing, but geopushes added before it stay registered.
				GBLog.e(TAG,"problem on initializing geopush list",e);
			}
		}
	}
	
	/**
	 * retrieve list of geopush based on area id
	 * @param id
	 * @return null if no geopush is handled and a list of geopush is there is geopush to be handled for provided area id
	 */
	public List<Geopush> getGeopushesByAreaId(String id) {
		// Returns null when nothing is loaded or the area has no geopush; a non-numeric id throws
		// NumberFormatException.
		return mGeoPushListByAreaId.size()>0 ? mGeoPushListByAreaId.get(Integer.valueOf(id)) : null;
	}
	
	/**
	 * Created on first call; the geopush list is read only once, at construction.
	 */
	public static GeopushManager getInstance() {
		if(mInstance==null){
			mInstance = new GeopushManager();
		}
		return mInstance;
	}
	/**
	 * check the list of geopushs manageable by app and check if one or more can be shown
	 * @param listAreaidKeyDistancefromsourceValue
	 */
	public void manageGeopushWithAreaid(SparseIntArray listAreaidKeyDistancefromsourceValue) {
		int nbOfSource = listAreaidKeyDistancefromsourceValue.size();
		for (int i = 0; i < nbOfSource; i++) {
			// SparseIntArray iterates keys in ascending order, so lower area ids are checked
			// first.
			List<Geopush> geopushListForAreaId = mGeoPushListByAreaId.get(listAreaidKeyDistancefromsourceValue.keyAt(i));
			
			if(geopushListForAreaId!=null) {
				for (Geopush geopush : geopushListForAreaId) {
					// The distance check runs first in the && chain, so a geopush's in-region state
					// is updated even when its other conditions fail.
					if(canGeopushBeDisplayed(geopush,listAreaidKeyDistancefromsourceValue.valueAt(i))) {
						geopush.setWasShowed(true);
						handleGeofence(geopush);
						// At most one geopush is shown per call; geopushes after it are not
						// evaluated this round.
						return;
					}
				}
			}
		}
	}
	
	/**
	 * manage geofence trigerred
	 * @param idGeopush 
	 */
	public void notifyGeofenceTrigerredForGeopushId(String idGeopush) {
		GBLog.d("manage geofence with geopush id ", idGeopush);
		// A non-numeric id throws NumberFormatException.
		Geopush geopush = mGeoPushListById.get(Integer.valueOf(idGeopush));
		if(geopush!=null && canGeopushBeDisplayed(geopush)) {
			geopush.setWasShowed(true);
			handleGeofence(geopush);
		}
	}
	
	/**
	 * handle response to geofence event
	 * @param geopush item that is managed by the event
	 */
	private void handleGeofence(Geopush geopush) {

		// If app is opened
		if (GBApplication.getCounterStateForBackground() > 0) {
			// NEW_TASK is needed because the activity is started from the application context.
			Intent notifIntent = new Intent(GBApplication.getAppContext(), NotifViewActivity.class);
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			notifIntent.putExtra("geopush", (Parcelable) geopush);
			GBApplication.getAppContext().startActivity(notifIntent);
		} else {
			String action = geopush.getAction();
			String section = geopush.getSectionId();
			String item = geopush.getItemId();
			String link = geopush.getUrl();

			// We have our notification parsing
			if (Utils.isStringValid(section)) {
				link = "obvizo://section=" + section;
				if (Utils.isStringValid(item)) {
					link += "&item=" + item;
				}
			}

			// We don't have our notification parsing
			else if (!Utils.isStringValid(link) && Utils.isStringValid(action)) {
				link = action;
				// We could have the new notification parsing but not in the old key
				if (action.startsWith(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME) && action.contains("section")) {
					String[] array = geopush.getAction().split("&");
					// Strips every non-digit character from the part before the first '&', and
					// below from the part after it.
					section = array[0].replaceAll("\\D*", "");
					if (array.length > 1) {
						item = array[1].replaceAll("\\D*", "");
					}
				}
			}

			NotificationUtils.generateNotification(GBApplication.getAppContext(), geopush.isBeacon()?1:3, geopush.getMessage(), String.valueOf(geopush.getId()), Settings.getGbsettingsNotifviewAlertsound(), link, section, item);
		}
		
		//save geopush object
		geopush.setLastTimestampPushShown(System.currentTimeMillis());
		// The timestamp is set before saving so the persisted state records this showing; the
		// whole id map is saved each time.
		DataManager.instance().saveActiveGeopushs(mGeoPushListById);
		//push ping
		doGeopushPing(String.valueOf(geopush.getId()), "sent");
	}
	
	

	/**
	 * this is to check for geofencing type
	 * @param geopush
	 * @return return true if geopush can be shown/sent to user or false otherwise
	 */
	private boolean canGeopushBeDisplayed(Geopush geopush) {
		// Unlike the beacon variant, this check does not look at isBeacon().
		return geopush.isActive() && canResendBasedonSendDelay(geopush) && areTimeConditionsRespected(geopush);
	}
	
	/**
	 * check for ibeacon
	 * @param geopush
	 * @param distanceFromSource distance from beacon
	 * @return true if condition are fulfilled or false otherwise
	 */
	private boolean canGeopushBeDisplayed(Geopush geopush,int distanceFromSource) {
		return geopush.isBeacon() && areDistanceConditionsWithActionsRespectedForBeacon(geopush, distanceFromSource) && geopush.isActive() && canResendBasedonSendDelay(geopush) && areTimeConditionsRespected(geopush);
	}

	/**
	 * we only check if a notif was shown and if there was a certain period since the last push was shown
	 * @param geopush
	 * @return
	 */
	private boolean canResendBasedonSendDelay(Geopush geopush) {
		// A delay of 0 means the geopush is shown only once. Otherwise the delay is in
		// milliseconds, e.g. a 3600000 delay after a showing at T allows the next one only after
		// T+3600000.
		return (geopush.getSendDelay()==0 && !geopush.wasShowed()) || (geopush.getSendDelay()!=0 && geopush.getSendDelay() + geopush.getLastTimestampPushShown() < System.currentTimeMillis());
	}
	/**
	 * we check based on date and then time slots that a geopush can be resend or not
	 * @param geopush
	 * @return
	 */
	private boolean areTimeConditionsRespected(Geopush geopush) {
		// A date period takes precedence over time slots; with no period and no slots the geopush
		// is always allowed.
		if(geopush.getDayPeriodStart()!=null && geopush.getDayPeriodEnd()!=null) {
			return isTimeSpanCorrect(geopush);
		}
		else if(geopush.hasTimeSlots()) {
			return isInTimeSlot(geopush);
		}
		
		return true;
	}
	
	/**
	 * check that now time is between the provided time span
	 * @param geopush
	 * @return
	 */
	private boolean isTimeSpanCorrect(Geopush geopush) {
		Date periodStart = geopush.getDateObject(geopush.getDayPeriodStart());
		Date periodEnd = geopush.getDateObject(geopush.getDayPeriodEnd());
		Date now = new Date();
		// Both bounds are exclusive.
		return periodStart.before(now) && periodEnd.after(now);
	}
	
	/**
	 * check if we are in a correct time slots (day of week and hours of the day)
	 * @param geopush
	 * @return
	 */
	private boolean isInTimeSlot(Geopush geopush) {
		boolean result = false;
		Calendar calendar = Calendar.getInstance();
		GeopushTimeSlots geopushSlotForCurrentDay = geopush.getGeopushTimeSlotsByDay(getCorrectDayForApi(calendar.get(Calendar.DAY_OF_WEEK)));
		if(geopushSlotForCurrentDay!=null) {
			// Encodes the time as HHMM, e.g. 14:05 gives 1405, which is compared to the slot
			// bounds exclusively.
			int timeNow = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE); 
			if(timeNow > geopushSlotForCurrentDay.getStart() && timeNow < geopushSlotForCurrentDay.getEnd()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * check for match of beacon zone/region, send after, send on and region state to validate last condition
	 * @param geopush
	 * @param distanceFromBeacon distance between current position and beacon 
	 * @return
	 */
	private boolean areDistanceConditionsWithActionsRespectedForBeacon(Geopush geopush,int distanceFromBeacon) {
		
		boolean isCurrentlyInRegion = isBeaconInZone(geopush,distanceFromBeacon);
		
		boolean result = false;
		// sendOn 1 fires on entering, 2 on leaving, 3 after staying sendAfter ms in the region;
		// any other value never fires.
		switch (geopush.getSendOn()) {
		case 1:
			result = (isCurrentlyInRegion && !geopush.wasInRegion());
			break;

		case 2:
			result = (!isCurrentlyInRegion && geopush.wasInRegion());
			break;

		case 3:
			// An in-region-since timestamp of -1 blocks sending.
			result = (isCurrentlyInRegion && geopush.wasInRegion() && geopush.getInRegionSinceTimestamp()>-1 && geopush.getSendAfter()<(System.currentTimeMillis() - geopush.getInRegionSinceTimestamp()));
			break;

		default:
			break;
		}
		
		// Saved after evaluation so the next call compares against this reading.
		geopush.setWasInRegion(isCurrentlyInRegion);
		return result;
	}
	
	
	/**
	 * Uses the exit radius while inside and the enter radius while outside, e.g. with enter 5 and
	 * exit 10, a distance of 7 keeps the previous state.
	 */
	private boolean isBeaconInZone(Geopush geopush,int distanceFromSource) {
		boolean result = false;

		if (geopush.wasInRegion()) {
			if (distanceFromSource < geopush.getExitRadius()) {
				result = true;
			}
		} else {
			if (distanceFromSource < geopush.getEnterRadius()) {
				result = true;
			}
		}

		return result;
	}
	
	
	
	private int getCorrectDayForApi(int dayInWeekFromCalendar){
		// Maps Calendar days to Monday=1 through Sunday=7, e.g. MONDAY (2) gives 1 and SUNDAY (1)
		// gives 7.
		return dayInWeekFromCalendar==Calendar.SUNDAY ? 7 : dayInWeekFromCalendar-1;
	}
	
	/**
	 * Ping the API about a geopush event
	 * @param idNotif geopush id
	 * @param event the ping event
	 */
	public void doGeopushPing(String idNotif, String event){
		// The ping runs on a background task; its result is not checked.
		new GetPushPingAsync().execute(idNotif, event);
	}
	
    private class GetPushPingAsync extends AsyncTask<String, Void, Void>{
    	@Override
    	protected Void doInBackground(String... params) {
    		PushAPIUtils.doGeopushPing(params[0], params[1]);
    		return null;
    	}
    }
}
