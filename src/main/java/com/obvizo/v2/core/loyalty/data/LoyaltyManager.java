/*
 * Sends the loyalty API's two requests, fetching the punch card of the configured loyalty section
 * and adding a punch. Both go through one AsyncTask that runs GBNetworkManager's GET in the
 * background and parses the answer's "result" object as a GBPunchCard. The card from either
 * request replaces the in-memory cache, which getPunchcardDetails can answer from at once with
 * isCache true. Server answers reach the listener on the main thread through onPostExecute, so
 * requests that hit the server must be started from that thread, as AsyncTask.execute requires.
 */
package com.obvizo.v2.core.loyalty.data;

import android.content.Context;
import android.os.AsyncTask;

import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.common.utils.network.GBNetworkManager;
import com.obvizo.v2.core.common.utils.network.HttpResult;
import com.obvizo.v2.core.geopush.PushAPIUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.models.loyalty.GBBaseModel;
import com.obvizo.v2.models.loyalty.GBPunchCard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The loyalty API's requests, run off the main thread; the listener hears the answer on it.
 */
public class LoyaltyManager {

    public interface GBLoyaltyApiListener {
        void onRequestListSuccess(GBLoyaltyApiRequestType requestType, List<GBBaseModel> listGbObjects, boolean isCache);

        void onRequestSuccess(GBLoyaltyApiRequestType requestType, GBBaseModel gbObject, boolean isCache);

        void onRequestFailed(GBLoyaltyApiRequestType requestType, String message);
    }

    public enum GBLoyaltyApiRequestType {
        GET_PUNCHCARD_DETAILS,
        DO_PUNCHCARD_PUNCH
    }

    /**
     * Both URLs start with GBNetworkManager's push API base, so the pushapi.url property redirects
     * them as well.
     */
    private static final String PUNCHCARD_DETAILS_URL = "https://api.pushservice.example/pushapi/loyalty/punchcard/details/";
    private static final String PUNCHCARD_PUNCH_URL = "https://api.pushservice.example/pushapi/loyalty/punchcard/punch/";

    private static LoyaltyManager mInstance;

    /** The last punch card that the server answered with **/
    private GBPunchCard mPunchCardDetailsCache;

    public static synchronized LoyaltyManager instance() {
        if (mInstance == null) {
            mInstance = new LoyaltyManager();
        }
        return mInstance;
    }

    public GBPunchCard getPunchCardDetailsCache() {
        return mPunchCardDetailsCache;
    }

    /**
     * Asks for the punch card of the loyalty section (Settings)
     * @param useCache answer with the cached card, when there is one, instead of asking the server
     */
    public void getPunchcardDetails(Context context, GBLoyaltyApiListener listener, boolean useCache) {
        // On a cache hit the listener is called synchronously, before this method returns, rather
        // than later.
        if (useCache && mPunchCardDetailsCache != null) {
            listener.onRequestSuccess(GBLoyaltyApiRequestType.GET_PUNCHCARD_DETAILS, mPunchCardDetailsCache, true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The webzine id falls back to a string resource. A missing loyalty section is null, which
        // GBNetworkManager sends as the text "null".
        params.put("webzine_id", Settings.getWebzineid());
        params.put("section_id", Settings.getLoyaltyCardPunchSectionId());
        new LoyaltyRequestAsync(GBLoyaltyApiRequestType.GET_PUNCHCARD_DETAILS, listener, PUNCHCARD_DETAILS_URL, params).execute();
    }

    /**
     * Adds a punch to the card; the listener gets the updated card
     * @param validationCode the code that validates a punch by hand, null for an automatic check-in
     */
    public void doPunchRequest(Context context, GBLoyaltyApiListener listener, GBPunchCard punchCard, String validationCode, String sectionId) {
        Map<String, String> params = new HashMap<>();
        params.put("webzine_id", Settings.getWebzineid());
        params.put("section_id", sectionId);
        // punchCard must not be null; its id names the card to punch.
        params.put("punchcard_id", punchCard.getId());
        // Without a code, the request carries no code parameter, which is how an automatic
        // check-in is sent.
        if (validationCode != null) {
            params.put("code", validationCode);
        }
        new LoyaltyRequestAsync(GBLoyaltyApiRequestType.DO_PUNCHCARD_PUNCH, listener, PUNCHCARD_PUNCH_URL, params).execute();
    }

    /**
     * An inner, non-static class, so that onPostExecute can write the outer manager's cache.
     */
    private class LoyaltyRequestAsync extends AsyncTask<Void, Void, GBPunchCard> {

        private final GBLoyaltyApiRequestType mRequestType;
        private final GBLoyaltyApiListener mListener;
        private final String mUrl;
        private final Map<String, String> mParams;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the second only after
         * the first has returned.
         */
        private String mErrorMessage;

        LoyaltyRequestAsync(GBLoyaltyApiRequestType requestType, GBLoyaltyApiListener listener, String url, Map<String, String> params) {
            mRequestType = requestType;
            mListener = listener;
            mUrl = url;
            mParams = params;
        }

        @Override
        protected GBPunchCard doInBackground(Void... voids) {
            HttpResult res = GBNetworkManager.instance().get(mUrl, mParams, PushAPIUtils.getAuthHeaders(), -1);
            // Covers status -1 when no answer came as well as every status outside 200 to 299.
            if (!res.is2XX()) {
                mErrorMessage = "no punch card answer from the server";
                return null;
            }
            try {
                // A missing "result" key or malformed JSON throws here, and the exception message,
                // which may be null, goes to the listener.
                return new GBPunchCard(new JSONObject(Utils.getTextFromStream(res.getDownloadStream())).getJSONObject("result"));
            } catch (Exception e) {
                mErrorMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(GBPunchCard punchCard) {
            if (punchCard == null) {
                mListener.onRequestFailed(mRequestType, mErrorMessage);
            } else {
                // Updated after both request types, so after a punch the cache holds the card as
                // the server returned it.
                mPunchCardDetailsCache = punchCard;
                mListener.onRequestSuccess(mRequestType, punchCard, false);
            }
        }
    }
}
