/*
 * Reacts to in-app beacon broadcasts and, when the cached punch card's reward uses automatic
 * check-in and the beacon matches that reward's UUID, major and minor, sends a punch request at
 * most once every 30 seconds. The cached card and section id are reloaded at most once a minute.
 * When the card is missing but a section id is known, the card details are requested, with at most
 * one request pending at a time and at most 10 attempts per reload window. The beacon from the
 * broadcast is kept in instance fields so the details callback can process it. A successful punch
 * broadcasts a refresh to the loyalty screen and posts a check-in notification. The static fields
 * are shared by every receiver instance.
 */
package com.obvizo.v2.core.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.data.languages.Languages;
import com.obvizo.v2.core.loyalty.data.LoyaltyManager;
import com.obvizo.v2.core.loyalty.punch.fragments.LoyaltyListPunchBaseFragment;
import com.obvizo.v2.core.notifications.utils.NotificationUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.models.loyalty.GBBaseModel;
import com.obvizo.v2.models.loyalty.GBPunchCard;
import com.obvizo.v2.models.loyalty.GBReward;

import java.util.Calendar;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Broadcast receiver for the Loyalty beacons (at the moment punchcard only).
 */
public class LoyaltyBeaconReceiver extends BroadcastReceiver implements LoyaltyManager.GBLoyaltyApiListener {

  /*********************************************************************************************
   **
   **
   ** DECLARATION AND INIT
   **
   **
   *********************************************************************************************/

  private static final String TAG = LoyaltyBeaconReceiver.class.getSimpleName();

  /**
   * Same keys the sender in GBBeaconManager uses, so the beacon and distance read back correctly.
   */
  public static final String EXTRA_INTENT_GBBEACON_OBJ = GBBeaconManager.EXTRA_INTENT_GBBEACON_OBJ;
  public static final String EXTRA_INTENT_DISTANCE_VALUE = GBBeaconManager.EXTRA_INTENT_DISTANCE_VALUE;

  /** Remove the previous data if needed (cache passed) **/
  private static int mAttemptsGetData = 0;
  /**
   * Time of the last cache reload; mAttemptsGetData is reset at the same moment, which caps detail
   * requests at 10 per window.
   */
  private static long mTimeStampBeaconUnavailable = 0;
  /**
   * Time of the last punch request; only isDoPunchRequestAvailable reads and updates it.
   */
  private static long mTimeStampDoPunchRequest = 0;

  /**
   * Set when a details request starts. It is cleared by onRequestListSuccess, by onRequestFailed,
   * and by onRequestSuccess when a punch card comes back.
   */
  private static boolean isPendingGetDetailsRequest = false;

  /**
   * This variable could not be updated if the the getPunchCardDetails request fails
   * (example: no internet connection at the startup of the app)
   **/
  private static GBPunchCard mGBPunchCard;

  /**
   * This variable could not be updated if the the getPunchCardDetails request fails
   * (example: no internet connection at the startup of the app)
   **/
  private static String mSectionId;

  /**
   * Kept per instance because this receiver passes itself as the LoyaltyManager listener, and the
   * callbacks need the context and the pending beacon.
   */
  private Context mCurrentContext;
  private Beacon mTemporaryLastBeacon;
  private int mTemporaryDistance;



  /*********************************************************************************************
   **
   **
   ** ONRECEIVE
   **
   **
   *********************************************************************************************/

  @Override
  public void onReceive(Context context, Intent intent) {

    mCurrentContext = context;

    // reload the cached data at most once a minute
    if (Calendar.getInstance().getTimeInMillis() - mTimeStampBeaconUnavailable > 60000L)
    {
      // Example: with a stamp at t, a broadcast at t+30 s keeps the current card, while one at
      // t+61 s reloads it and resets the attempt count.
      mGBPunchCard = LoyaltyManager.instance().getPunchCardDetailsCache();
      mSectionId = Settings.getLoyaltyCardPunchSectionId();
      mTimeStampBeaconUnavailable = Calendar.getInstance().getTimeInMillis();
      mAttemptsGetData = 0;
    }

    mTemporaryLastBeacon = intent.getParcelableExtra(EXTRA_INTENT_GBBEACON_OBJ);
    // The −1 default marks a missing distance, which processLastBeaconFound rejects.
    mTemporaryDistance = intent.getIntExtra(EXTRA_INTENT_DISTANCE_VALUE, -1);

    if (mGBPunchCard != null && mSectionId != null)
    {

      // With both the card and the section id known, the beacon is handled right away.
      processLastBeaconFound();

    } else if (mSectionId != null && mAttemptsGetData < 10 && !isPendingGetDetailsRequest )
    {
      // Counts toward the 10-attempt limit before the request is sent, so failed requests also use
      // up attempts.
      mAttemptsGetData++;
      isPendingGetDetailsRequest = true;
      // The answer comes back through onRequestSuccess, which processes the stored beacon for
      // GET_PUNCHCARD_DETAILS, or through onRequestFailed.
      LoyaltyManager.instance().getPunchcardDetails(context, this, false);
    }
  }


  private void processLastBeaconFound()
  {
    // Requires an auto check-in reward, a section id, a beacon, and a distance in the range 0 to
    // 999 of the manager's ×100 scale; for example, 500 passes and 1000 is rejected.
    if (mGBPunchCard != null
        && mGBPunchCard.getGBReward() != null
        && mGBPunchCard.getGBReward().getValidationType() == GBReward.GBRewardValidationType.AUTO_CHECK_IN_VALIDATION
        && mSectionId != null
        && mTemporaryLastBeacon != null
        && mTemporaryDistance > -1
        && mTemporaryLastBeacon != null
        && mTemporaryDistance > -1
        && mTemporaryDistance < 1000)
    {
      GBLog.d(TAG, "Received Broadcast GBBeacon: " + mTemporaryLastBeacon.toString() + " Distance: " + mTemporaryDistance);

      if (isLoyaltyCardBeacon(mTemporaryLastBeacon, mGBPunchCard.getGBReward()))
      {
        if (isDoPunchRequestAvailable())
        {
          // The punch goes out only if both the beacon match and the 30-second throttle succeed.
          LoyaltyManager.instance().doPunchRequest(mCurrentContext, this, mGBPunchCard, null, mSectionId);
        }
      }
    }

    /** Reset the value stored here **/
    mTemporaryLastBeacon = null;
    // Clearing after every attempt means a stored beacon is processed at most once; a details
    // response arriving later finds nothing left to punch.
    mTemporaryDistance = -1;

  }


  /*********************************************************************************************
   **
   **
   ** CHECK THE BEACON DATA
   **
   **
   *********************************************************************************************/

  /**
   * Check if we received a valid BeaconDetection using UUID, Major and Minor
   *
   * @return true if the beacon matches the reward's automatic check-in beacon
   */
  private boolean isLoyaltyCardBeacon(Beacon lastBeaconFound, GBReward gbReward) {
    // Stays false when either argument is null, after the null case has been logged.
    boolean isLoyaltyCardRangeBeacon = false;

    if (lastBeaconFound == null) {
      GBLog.e(TAG, "On isLoyaltyCardBeacon the beacon object is null");
    } else if (gbReward == null) {
      GBLog.e(TAG, "On isLoyaltyCardBeacon the gbReward object is null");
    } else {
      String receivedUUID = lastBeaconFound.getId1().toString();
      String receivedMajorId = lastBeaconFound.getId2().toString();
      String receivedMinorId = lastBeaconFound.getId3().toString();

      // The reward's automatic identifiers are compared case-insensitively against the string
      // forms of the detected identifiers.
      if (receivedUUID.equalsIgnoreCase(gbReward.getAutomaticUUID()) &&
          receivedMajorId.equalsIgnoreCase(gbReward.getAutomaticMajorId()) &&
          receivedMinorId.equalsIgnoreCase(gbReward.getAutomaticMinorId())) {
        isLoyaltyCardRangeBeacon = true;
      }
    }

    return isLoyaltyCardRangeBeacon;
  }

  // allows at most one punch request every 30 seconds
  private boolean isDoPunchRequestAvailable() {
    boolean isPunchRequestAvailable = false;
    // Example: after a punch at t, a call at t+20 s returns false, and one at t+31 s returns true
    // and moves the stamp; a call that returns false leaves the stamp unchanged.
    if (Calendar.getInstance().getTimeInMillis() - mTimeStampDoPunchRequest > 30000L) {
      mTimeStampDoPunchRequest = Calendar.getInstance().getTimeInMillis();
      isPunchRequestAvailable = true;
    }
    return isPunchRequestAvailable;
  }

  /*********************************************************************************************
   **
   **
   ** LOYALTYMANAGER CALLBACKS
   **
   **
   *********************************************************************************************/

  @Override
  public void onRequestListSuccess(LoyaltyManager.GBLoyaltyApiRequestType requestType, List<GBBaseModel> listGbObjects, boolean isCache) {
    // A list result only releases the pending guard; the card and the stored beacon are untouched.
    isPendingGetDetailsRequest = false;
  }

  @Override
  public void onRequestSuccess(LoyaltyManager.GBLoyaltyApiRequestType requestType, GBBaseModel gbObject, boolean isCache) {

    if (gbObject != null && gbObject instanceof GBPunchCard) {
      GBPunchCard newPunchCardObj = (GBPunchCard) gbObject;

      /** Adding the reward if it's null **/
      if (newPunchCardObj.getGBReward() == null && mGBPunchCard != null) {
        // Carries the earlier reward over when the new card has none, so the auto check-in
        // validation check keeps working.
        newPunchCardObj.setGBReward(mGBPunchCard.getGBReward());
      }

      // Replaces the shared static card, so later broadcasts in any instance use the updated data.
      mGBPunchCard = newPunchCardObj;
      isPendingGetDetailsRequest = false;
    }

    if (requestType == LoyaltyManager.GBLoyaltyApiRequestType.DO_PUNCHCARD_PUNCH && gbObject != null && gbObject instanceof GBPunchCard)
    {

      /**
       * Run the intent to update the activity if opened
       */
      if (GBApplication.getAppContext() != null)
      {
        // Package-scoped broadcast carrying the updated card, so an open loyalty punch screen can
        // refresh.
        final Intent broadcastIntent = new Intent(LoyaltyListPunchBaseFragment.BROADCAST_LOYALTY_REFRESH_DATA_INTENT_ACTION);
        broadcastIntent.setPackage(GBApplication.getAppContext().getPackageName());
        broadcastIntent.putExtra(LoyaltyListPunchBaseFragment.BROADCAST_LOYALTY_REFRESH_DATA_EXTRA_PUNCH_OBJECT, mGBPunchCard);
        GBApplication.getAppContext().sendBroadcast(broadcastIntent);
        /** Send Push when DO_PUNCHCARD_PUNCH request **/
        pushNotificationAutoCheckIn(mCurrentContext, mSectionId);

      }

    } else if (requestType == LoyaltyManager.GBLoyaltyApiRequestType.GET_PUNCHCARD_DETAILS && gbObject != null && gbObject instanceof GBPunchCard) {
      // Details have just arrived, so the beacon stored by onReceive is checked now.
      processLastBeaconFound();
    }
  }

  @Override
  public void onRequestFailed(LoyaltyManager.GBLoyaltyApiRequestType requestType, String message) {
    // Dropping the stored beacon and the pending flag lets a later broadcast start a new details
    // request while attempts remain under 10.
    GBLog.e(TAG, "Request " + requestType.name() + " failed. Message: " + message);
    mTemporaryLastBeacon = null;
    mTemporaryDistance = -1;
    isPendingGetDetailsRequest = false;

  }

  /*********************************************************************************************
   **
   **
   ** NOTIFICATION
   **
   **
   *********************************************************************************************/


  /**
   * Generate the notification automaticaly when Auto Check-In is done
   */
  private void pushNotificationAutoCheckIn(Context context, String sectionId) {

    // The deep-link string routes the notification tap to the punch card's section.
    String intentString  = "obvizo://section="+sectionId;

    NotificationUtils.generateNotification(
        context,
        4,
        Languages.getYoureCheckedIn(),
        sectionId,
        Settings.getGbsettingsNotifviewAlertsound(),
        intentString,
        sectionId,
        null);

  }


}
