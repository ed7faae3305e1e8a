/*
 * Sets up process-wide state when the application is created: the limiter database with the
 * ignored-apps table as schema listener, the notification channel, and the Mobile Ads SDK with an
 * app open ad manager. The instance is kept in a static field so other code can reach
 * showAdIfAvailable through getInstance. The inner AppOpenAdManager holds at most one loaded app
 * open ad and treats it as expired after four hours. After a show or a failed show, it clears the
 * ad and loads the next one. Activity callbacks record the last started activity, except while an
 * ad is on screen.
 */
package com.oh1000.limitedvolume;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;
import com.oh1000.limitedvolume.limiter.LimiterDatabase;

import java.util.ArrayList;
import java.util.Date;

public class InitApp extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public interface AdShownCallback {
        public void onFinished();
    }
    /**
     * Returns null until onCreate has run.
     */
    public static InitApp getInstance() {
        return instance;
    }

    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;
    private static InitApp instance;

    /**
     * The completion listener is empty, so nothing waits for SDK initialization. appOpenAdManager
     * is assigned only once these calls return, and both showAdIfAvailable and onActivityStarted
     * dereference it.
     */
    void initializeAds() {
        MobileAds.initialize(
            this,
            new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus status) {}
            });

        // Registers this object with the lifecycle returned by ProcessLifecycleOwner.get(); the
        // generated adapter then calls onMoveToForeground on ON_START.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appOpenAdManager = new AppOpenAdManager();
    }

    /**
     * callback.onFinished runs at once when no fresh ad is ready, or later when the ad is
     * dismissed or fails to show, but not at all when an ad is already showing.
     */
    public void showAdIfAvailable(Activity activity, final AdShownCallback callback) {
        appOpenAdManager.showAd(activity, callback);
    }

    private class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";

        private com.google.android.gms.ads.appopen.AppOpenAd appOpenAd = null;
        /**
         * Prevents parallel requests; either load callback clears it.
         */
        private boolean isLoading = false;
        private boolean isShowingAd = false;

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        private long loadTime = 0;

        public AppOpenAdManager() {}

        /**
         * Requests a new ad only when none is pending and no fresh ad is held; success stores the
         * ad and its load time for the expiry check.
         */
        private void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return;
            }

            isLoading = true;
            com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
            com.google.android.gms.ads.appopen.AppOpenAd.load( context, AdUnitIds.AD_UNIT_ID_APP_OPEN, request, 1,
                    new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            loadTime = (new Date()).getTime();
                        }
                    });
        }

        /**
         * Compares elapsed wall-clock milliseconds with numHours hours. For 4 the limit is
         * 14,400,000 ms, so an ad loaded 14,399,999 ms ago still counts and one loaded 14,400,000
         * ms ago does not.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        /**
         * isShowingAd is set just before show and cleared by both the dismiss and failure
         * callbacks, so a call during display returns without invoking the callback.
         */
        private void showAd(Activity activity, final AdShownCallback callback) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            // If the app open ad is not available yet, request an ad.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                // The caller is released before the load is requested, so it never waits on the
                // network.
                callback.onFinished();
                this.loadAd(activity);
                return;
            }

            // Show the ad.
            Log.d(LOG_TAG, "Will show ad.");
            appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;
                        callback.onFinished();
                        // Preloads the next ad right away so a later call can show it.
                        loadAd(activity);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        appOpenAd = null;
                        isShowingAd = false;
                        callback.onFinished();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                });

            // Set before show so a showAd call arriving while the ad is up returns early.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * While an ad is on screen currentActivity keeps its previous value, so an activity started
     * during display is not recorded.
     */
    @Override public void onActivityStarted(Activity activity) {
        if (appOpenAdManager.isShowingAd == false)
            currentActivity = activity;
    }
    @Override public void onActivityStopped(Activity activity) {}

    @Override
    public void onCreate() {
        super.onCreate();
        // Database and notification setup share one try, so a failure there skips the rest of that
        // block, while ads are still initialized by the separate block below.
        try {
            this.registerActivityLifecycleCallbacks(this);

            instance = this;

            // IgnoredAppsTable is the only schema listener handed to LimiterDatabase.initialize.
            ArrayList<LimiterDatabase.SchemaListener> schemaListeners = new ArrayList<>();
            schemaListeners.add(IgnoredAppsTable.getInstance());

            LimiterDatabase.initialize(this.getApplicationContext(), schemaListeners);

            NotificationHelper.createNotificationChannel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.initializeAds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on each process ON_START through InitApp_LifecycleAdapter; the body is empty, so
     * returning to the foreground shows no ad by itself.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
    }
}
