package com.brilanex.mobile.branch;

import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.apache.cordova.LOG;

/**
 * Lifecycle management:
 * Watches for app pauses/resumes, shows or hides the cover view accordingly
 * and keeps MainActivity's AppIsPaused flag up to date.
 */

public class MCULifecycleObserver implements DefaultLifecycleObserver {
    public static String TAG = "McuLifecycleObserver";
    MainActivity cordovaActivity;
    public MCULifecycleObserver(MainActivity theCordovaActivity)
    {
        cordovaActivity = theCordovaActivity;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        LOG.d(TAG, "onStop called");
    }


    @Override
    public void onResume(LifecycleOwner owner) {
        // ON_RESUME triggers on app load - skip the workload if the app is just loading for the first time.
        if (cordovaActivity.AppIsPaused == false) {
            LOG.d(TAG, "onResume - Skipping main workload since this onResume was fired by a fresh app load");
        }
        else {
            // Errors here are only logged; the paused flag is still cleared below.
            try {
                // Hide cover view
                if (cordovaActivity.recentLayout != null) {
                    LOG.d(TAG, "onResume - hiding cover view");
                    cordovaActivity.recentLayout.setVisibility(View.INVISIBLE);
                }

                // Make official note that the cover view has been removed
                {
                    ((ApplicationGlobals) cordovaActivity.getApplication()).SuppressCoverView = false;
                }

                // The URL is lowercased, so the matches below ignore case. Returning early leaves
                // AppIsPaused true, so the next resume runs this block again.
                String currentURL = cordovaActivity.getAppView().getUrl().toLowerCase();
                LOG.d(TAG, "onResume - current URL: " + currentURL);
                if (currentURL.contains("android_asset") ||
                        currentURL.contains("signup") ||
                        currentURL.contains("challenge") ||
                        currentURL.contains("forgotpassword") ||
                        currentURL.contains("forgotuid") ||
                        currentURL.contains("passwordreset")
                ){
                    // Keep the app marked as paused on local, sign-up and password pages.
                    return;
                }
            }
            catch (Exception e) {
                LOG.e(TAG, "onResume - Error in onResume: " + e);
            }
            cordovaActivity.AppIsPaused = false; // for MainActivity class
        }
    }

    /**
     * Every pause sets AppIsPaused and shows the cover view. The matching onResume hides the cover
     * and clears the flag unless the page is excluded.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        LOG.d(TAG, "onPause called");

        // Record that the app is paused
        cordovaActivity.AppIsPaused = true;

        // Show cover view
        if (cordovaActivity.recentLayout != null) {
            LOG.d(TAG, "onPause - setting cover view");
            cordovaActivity.recentLayout.setVisibility(View.VISIBLE);
        }
        // Remove focus from any dropdown in the page.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    // runOnUiThread runs this at once on the main thread and posts it otherwise.
                    // The script relies on $ being defined in the loaded page. There is no page
                    // when startup found no usable web view.
                    if (cordovaActivity.getAppView() != null) cordovaActivity.loadUrl("javascript:$('select').blur();");
                }
            }
        });
    }
}
