package com.obvizo.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.obvizo.gogetta.R;

/**
 * Base application: gives the app context and resources to the whole app, and counts the
 * activities now in the foreground.
 */
public class GBApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static GBApplication mInstance;

    /** Activities started and not yet stopped: more than 0 while the app is in the foreground **/
    private static int mCounterStateForBackground = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mCounterStateForBackground = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return mInstance;
    }

    public static Resources getAppResources() {
        return mInstance.getResources();
    }

    public static int getCounterStateForBackground() {
        return mCounterStateForBackground;
    }

    public static String getApiKey() {
        return getAppResources().getString(R.string.api_key);
    }

    public static String getApiSecretKey() {
        return getAppResources().getString(R.string.api_secret_key);
    }

    /** Prefix of the app's own preference files: none, as this app runs in no sandbox **/
    public static String getSandboxDirPrefix() {
        return "";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mCounterStateForBackground++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mCounterStateForBackground--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
