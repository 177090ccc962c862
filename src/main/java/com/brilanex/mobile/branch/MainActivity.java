/*
 * Hosts the Cordova web app in one activity and adds native parts around its web view. onCreate
 * sets the window colours, measures the status bar, and loads either the launch URL or a recovery
 * page after a restart. It then attaches a bottom navigation bar and a full-screen cover image. A
 * page-start listener shows or hides the bar and syncs its selected tab from the URL, while
 * showBottomNavBar and hideBottomNavBar resize the web view so the page and the bar do not
 * overlap. On each resume the session is checked with a background HTTPS GET that carries the web
 * view's cookies, and a failed check reloads the launch URL flagged as a timeout.
 */
package com.brilanex.mobile.branch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brilanex.plugins.McuUtilities.McuUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;

public class MainActivity extends CordovaActivity
{
    public static String TAG = "MCU MAIN ACTIVITY";
    public boolean AppIsPaused = false;
    public BottomNavigationView bottomNavBar;
    /**
     * Bar height in dp. Every place that subtracts it from pixel heights converts it with dpToPx
     * first.
     */
    public final int BOTTOM_BAR_HEIGHT = 50;
    /**
     * Sent to the page as the notchHeight query parameter. It stays 0 below API 33, or when the
     * system status_bar_height dimen is missing, so the page then gets notchHeight=0.
     */
    int notchHeight = 0;
    public boolean BottomBarEnabled = true;
    /**
     * Cover layer built by setupCoverView. It is null until then, which is why showCoverView and
     * hideCoverView check it.
     */
    public RelativeLayout recentLayout;
    // Whether the bar showed when the cover view came up, so hiding the cover restores it only then.
    boolean barShownUnderCover = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window w = getWindow();

        MCULifecycleObserver observer = new MCULifecycleObserver(this);
        getLifecycle().addObserver(observer);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // With this extra the task is sent behind other tasks at once, but the rest of
            // onCreate still runs and loads the page.
            if (extras.getBoolean("cdvStartInBackground", false))
            {
                moveTaskToBack(true);
            }
        }

        Log.d("Main Plugin loading url", launchUrl);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Clearing every flag currently set and then setting only FLAG_LAYOUT_NO_LIMITS lets
            // content draw under the transparent system bars. The page is told the status bar
            // height so it can leave room for it.
            w.clearFlags(w.getAttributes().flags);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                Log.d(TAG,  "Notch height: " + String.valueOf( getResources().getDimensionPixelSize(resourceId) ));
                float density = getResources().getDisplayMetrics().density;
                // The pixel size is turned into dp, floored, then doubled. For example, 63 px at
                // density 2.625 gives 24 dp, so notchHeight is 48; 75 px at 2.75 gives 27.27,
                // floored to 27, so notchHeight is 54.
                notchHeight = (int) (Math.floor( getResources().getDimensionPixelSize(resourceId)/density ) * 2);
            }
        }
        else
        {
            // Before API 33 the bars are opaque in the app colour and notchHeight keeps its value
            // of 0.
            w.setStatusBarColor(getResources().getColor(R.color.MCUBlueBackground, null));
            w.setNavigationBarColor(getResources().getColor(R.color.MCUBlueBackground, null));
        }



        if (savedInstanceState != null)
        {
            String recoverUrl = savedInstanceState.getString("recoverUrl");
            if (!TextUtils.isEmpty(recoverUrl) && recoverUrl.toUpperCase().contains("/MRDC"))
            {
                loadUrl(recoverUrl.substring(0, recoverUrl.toUpperCase().indexOf("/MRDC")) + "/MRDC/CheckImageRecover");
            } else
            {
                // Any other saved URL, an empty one or no saved URL at all starts fresh at the
                // launch URL.
                loadUrl(launchUrl + "?notchHeight=" + String.valueOf(notchHeight));
            }
        }
        else
        {
            // loadUrl can throw here if no WebView provider is usable. There is then no web view to
            // set up, and the dialog's Ok button ends the whole task instead of leaving an empty
            // activity.
            try
            {
                loadUrl(launchUrl + "?notchHeight=" + String.valueOf(notchHeight));
            }
            catch (Exception ex)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(this);

                b.setTitle("Error encountered during startup");
                b.setMessage("Android System Webview not found.  " + "Please check the application list on this device to make sure Android System Webview is installed and enabled.");

                b.setCancelable(true);
                b.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finishAndRemoveTask();
                    }
                });

                AlertDialog alertDialog = b.create();
                alertDialog.show();
                return;
            }
        }

        // This is reached only after a successful load. The cast assumes the Cordova system web
        // view engine is in use.
        SystemWebView mainLayout;
        mainLayout = (SystemWebView) appView.getView();

        ((View)mainLayout.getParent()).setBackgroundColor(getResources().getColor(R.color.MCUBlueBackground, getApplicationContext().getTheme()));
        // The bar goes into the web view's parent, next to the page, while the cover goes inside
        // the web view so it lies over the page content.
        setupBottomBar(mainLayout);
        setupCoverView(mainLayout);

        LOG.d(TAG, "Current Density:" + Resources.getSystem().getDisplayMetrics().density);
    }

    public void setupCoverView(SystemWebView mainLayout){


        // FIT_XY stretches the cover image to fill the whole layer whatever its aspect ratio, and
        // the logo is placed on top of it.
        ImageView recentImage = new ImageView(getApplicationContext());
        recentImage.setImageResource(R.drawable.screen);
        recentImage.setLayoutParams(new android.view.WindowManager.
                LayoutParams(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT));
        recentImage.setScaleType(ImageView.ScaleType.FIT_XY);

        ImageView logoImage = new ImageView(getApplicationContext());
        logoImage.setImageResource(R.drawable.logo_white);
        logoImage.setLayoutParams(new android.view.WindowManager.
                LayoutParams(RelativeLayout.CENTER_IN_PARENT));

        logoImage.setPadding(100,0,100, 200);
        recentLayout = new RelativeLayout(getApplicationContext());
        recentLayout.addView(recentImage);
        recentLayout.addView(logoImage);
        // The cover starts hidden, and only showCoverView makes it visible.
        recentLayout.setVisibility(View.INVISIBLE);
        mainLayout.addView(recentLayout);

    }

    public void setupBottomBar(SystemWebView mainLayout)
    {
        // The factory also supplies hiddenURLs, which the page-start listener below reads on every
        // navigation.
        BottomBarFactory bbFactory = new BottomBarFactory(this, appView);
        BottomNavigationView bottomBar = bbFactory.BuildBottomBar();

        // A view that already has a parent cannot be added to another one, so the bar is detached
        // first and addView below does not throw.
        if (bottomBar.getParent() != null)
        {
            ((ViewGroup) bottomBar.getParent()).removeView(bottomBar);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        int height = getDeviceHeight();

        // Get the navigation bar height
        int navigationBarHeight = 0;
        Resources resources = getResources();
        int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationBarHeightId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
            Log.d(TAG, "Navigation bar height: " + String.valueOf(navigationBarHeight));
        }

        // The web view's parent gets a LinearLayout-style top margin so the bar sits at the
        // bottom. For example, a height of 2400 minus dpToPx(50) = 131 minus a 126 px navigation
        // bar gives 2143. On API 30 to 32, subtracting a 63 px status bar then gives 2080.
        layoutParams.topMargin = height - dpToPx(BOTTOM_BAR_HEIGHT) - navigationBarHeight;
        // The status bar adjustment by API level is the same as in showBottomNavBar, so the web
        // view's bottom edge meets the bar's top edge.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                layoutParams.topMargin += resources.getDimensionPixelSize(resourceId);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                layoutParams.topMargin -= resources.getDimensionPixelSize(resourceId);
            }
        }
        bottomBar.setLayoutParams(layoutParams);
        bottomNavBar = bottomBar;
        ((ViewGroup)mainLayout.getParent()).addView(bottomBar);
        // The bar stays hidden until a page starts whose URL matches no hidden path.
        bottomBar.setVisibility(View.INVISIBLE);

        CordovaWebViewImpl.EngineClient engineClient = (CordovaWebViewImpl.EngineClient) appView.getEngine().getCordovaWebView().getEngineClient();
        engineClient.setEngineClientListener(new CordovaWebViewImpl.EngineClient.EngineClientListener() {
            @Override
            public void onPageStarted(String newUrl) {

                LOG.d(TAG, ">>> setEngineClientListener - url change " + newUrl);

                // The URL is lowercased so the match ignores case. As a result, hiddenURLs entries
                // and the path fragments below only match if they are written in lowercase.
                newUrl= newUrl.toLowerCase();
                boolean bFoundHiddenPath = false;
                for (String path : bbFactory.hiddenURLs){
                    if (newUrl.contains(path)){
                        hideBottomNavBar();
                        bFoundHiddenPath = true;
                        break;
                    }
                }

                if (!bFoundHiddenPath) {
                    showBottomNavBar();

                    // The first matching fragment wins. The check against the current selection
                    // skips calling setSelectedItemId for the tab already chosen, so that tab's
                    // selection is not run again.
                    if (newUrl.contains("mobile/accounts") && bottomBar.getSelectedItemId() != R.id.button_1) {
                        bottomBar.setSelectedItemId(R.id.button_1);
                    } else if (newUrl.contains("mobile/transfers") && bottomBar.getSelectedItemId() != R.id.button_2) {
                        bottomBar.setSelectedItemId(R.id.button_2);
                    } else if (newUrl.contains("mobile/mrdc") && bottomBar.getSelectedItemId() != R.id.button_3) {
                        bottomBar.setSelectedItemId(R.id.button_3);
                    } else if (newUrl.contains("ob/cardsportal") && bottomBar.getSelectedItemId() != R.id.button_4) {
                        bottomBar.setSelectedItemId(R.id.button_4);
                    } else if (newUrl.contains("ob/billpay") && bottomBar.getSelectedItemId() != R.id.button_5) {
                        bottomBar.setSelectedItemId(R.id.button_5);
                    }
                }
            }
        });
    }


    /**
     * Gives other classes access to the protected Cordova appView field.
     */
    public CordovaWebView getAppView()
    {
        return appView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the current page so that onCreate can send the user to a recovery page if the
        // activity is recreated.
        if (appView != null) outState.putString("recoverUrl", appView.getUrl());
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause()
    {
        LOG.d(TAG, ">>> MainActivity - onPause");
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        LOG.d(TAG, ">>> MainActivity - onResume - Doing session check");
        super.onResume();
        // No page loaded when startup failed: there is no session to check, and the error
        // dialog stays in front.
        if (appView == null || appView.getUrl() == null) return;

        try {
            String url_ToHit = appView.getUrl().toLowerCase();

            // These are substring tests on the lowercased URL, so a match anywhere in the URL
            // (path or query) skips the check.
            if (!(url_ToHit.contains("android_asset") ||
                    url_ToHit.contains("signup") ||
                    url_ToHit.contains("challenge") ||
                    url_ToHit.contains("forgotpassword") ||
                    url_ToHit.contains("forgotuid") ||
                    url_ToHit.contains("passwordreset")
            ))
            {
                // Check if session is still good in case there was a timeout
                DoSessionCheck();
            }
        } catch (Exception e) {
            // Any failure while starting the check is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private void DoSessionCheck()
    {
        URL MCUUrl = null;
        try
        {
            // A URL whose scheme java.net.URL does not know ends with an unchecked exception here.
            MCUUrl = new URL(appView.getUrl());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        // Local file pages and the auth pages have no session to test.
        if (MCUUrl.toString().toLowerCase().contains("file:") || MCUUrl.toString().toLowerCase().contains("mobile/auth"))
        {
            LOG.d(TAG, "MainActivity - DoSessionCheck - Local view or Auth view detected.  Skipping session check.");
        } else
        {
            // A throwaway WebView is created only to read the default user agent and is destroyed
            // right away. This happens here, on the calling thread, before the background task
            // starts.
            WebView tmpWebView = new WebView(this);
            WebSettings webSettings = tmpWebView.getSettings();
            final String userAgentString = webSettings.getUserAgentString();
            tmpWebView.destroy();

            final String sessionCheckURL = "https://" + MCUUrl.getAuthority() + "/sso/api/session/SessionCheck";

            // Cookies are read before the task is queued, so the request sends the cookies present
            // at the time of this call.
            final String cookieString = getCookies(sessionCheckURL);


            // The request runs on Cordova's thread pool, because Android forbids network calls on
            // the main thread.
            cordovaInterface.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        URL url = new URL(sessionCheckURL);
                        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        con.setRequestProperty("User-Agent", userAgentString);
                        con.setRequestProperty("Cookie", cookieString);

                        // getResponseCode sends the request and blocks this pool thread until the
                        // status line arrives.
                        int iResponseCode = con.getResponseCode();
                        con.disconnect();

                        LOG.d(TAG, "MainActivity - DoSessionCheck - Response code: " + iResponseCode);

                        // Only 200 counts as a live session. Any other status is handled as an
                        // expired session.
                        if (iResponseCode == HttpsURLConnection.HTTP_OK)
                        {
                            LOG.d(TAG, "MainActivity - DoSessionCheck - GET request success and session is still good.");

                        } else
                        {
                            LOG.d(TAG, "MainActivity - DoSessionCheck - GET request success, but session is gone.  Sending user back to login...");
                            McuUtilities.hideZelle();
                            // The page is reloaded at the launch URL with sessionTimeout=true and
                            // the same notchHeight that onCreate sent.
                            loadUrl(launchUrl + "?sessionTimeout=true&notchHeight=" + String.valueOf(notchHeight));
                        }
                    } catch (Exception ex)
                    {
                        // A network or I/O failure is only logged, and the current page stays as
                        // it is.
                        LOG.e(TAG, "MainActivity - DoSessionCheck - GET request unsuccessful" + ex);
                    }
                }
            });
        }
    }

    private String getUserAgent()
    {
        WebView tmpWebView = new WebView(this);
        WebSettings webSettings = tmpWebView.getSettings();
        return webSettings.getUserAgentString();
    }

    /**
     * Returns the cookie header for the given URL, or null if no cookies are found.
     */
    private String getCookies(String url)
    {
        String cookieStr = null;
        boolean findCookies = true;

        //Try to first get the cookie from the web view's own cookie manager
        try
        {
            // The method is looked up by reflection on appView's runtime class, and then
            // getCookie(String) is looked up on that method's return type. Any of the four caught
            // exceptions sets findCookies to false.
            Method getCookieManager = appView.getClass().getMethod("getCookieManager");
            Class<?> cookieManType = getCookieManager.getReturnType();
            Method getCookie = cookieManType.getMethod("getCookie", String.class);
            cookieStr = (String) getCookie.invoke(cookieManType.cast(getCookieManager.invoke(appView)), url);

        } catch (NoSuchMethodException e)
        {
            findCookies = false;
        } catch (IllegalAccessException e)
        {
            findCookies = false;
        } catch (InvocationTargetException e)
        {
            findCookies = false;
        } catch (ClassCastException e)
        {
            findCookies = false;
        }

        // If reflection failed, fall back to the global CookieManager.
        if (!findCookies && null != CookieManager.getInstance())
        {
            // The global manager is used only when reflection threw. A successful reflective call
            // that returns null is returned as it is.
            cookieStr = CookieManager.getInstance().getCookie(url);
        }

        return cookieStr;
    }
    /**
     * Logs one line per child, with the prefix growing at each level of nesting. For example, a
     * root with three children logs " | [0/2] FrameLayout 123" for the first child and then
     * recurses into it if it is a ViewGroup.
     */
    public static void printViewHierarchy(ViewGroup vg, String prefix)
    {
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View v = vg.getChildAt(i);
            String desc = prefix + " | " + "[" + i + "/" + (vg.getChildCount()-1) + "] " + v.getClass().getSimpleName() + " " + v.getId();
            Log.v(TAG, desc);

            if (v instanceof ViewGroup)
            {
                printViewHierarchy((ViewGroup) v, desc);
            }
        }
    }


    /**
     * Uses the system display density, not the activity's own, and drops the fraction. For
     * example, 50 dp at 2.625 is 131.25, which becomes 131 px.
     */
    public static int dpToPx(int dp)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

        /**
         * Does nothing when the bar is missing or already visible, so repeated page starts do not
         * resize the web view again.
         */
        public void showBottomNavBar(){
            if (bottomNavBar != null && bottomNavBar.getVisibility() != View.VISIBLE) {
                // Get the navigation bar height
                int navigationBarHeight = 0;
                Resources resources = getResources();
                int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (navigationBarHeightId > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
                }

                final SystemWebView mainLayout = (SystemWebView) appView.getView();
                ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();

                int viewHeight = getDeviceHeight();
                // The web view's height is set to the space above the bar and the navigation bar.
                // For example, 2400 − 131 − 126 = 2143.
                layoutParams.height = viewHeight - dpToPx(BOTTOM_BAR_HEIGHT) - navigationBarHeight;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        layoutParams.height += resources.getDimensionPixelSize(resourceId);
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        layoutParams.height -= resources.getDimensionPixelSize(resourceId);
                    }
                }
                // Sizes are computed on the calling thread, while the layout and visibility
                // changes are posted with runOnUiThread. That call runs at once on the UI thread
                // and otherwise queues the change.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mainLayout.setLayoutParams(layoutParams);
                        bottomNavBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Gives the web view back the height the bar was using. It does nothing when the bar is
         * missing or already invisible.
         */
        public void hideBottomNavBar()
        {
            if ( bottomNavBar != null && bottomNavBar.getVisibility() != View.INVISIBLE){
                // Get the navigation bar height
                int navigationBarHeight = 0;
                Resources resources = getResources();
                int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (navigationBarHeightId > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
                }

                final SystemWebView mainLayout = (SystemWebView) appView.getView();
                ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
                int viewHeight = getDeviceHeight();
                // The height starts from the full device height. Below API 30 the status bar is
                // then subtracted. For example, 2400 − 63 = 2337.
                layoutParams.height = viewHeight;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        layoutParams.height -= resources.getDimensionPixelSize(resourceId);
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        // On API 30 to 32 both the status bar and the navigation bar are
                        // subtracted. For example, 2400 − (63 + 126) = 2211.
                        layoutParams.height -= resources.getDimensionPixelSize(resourceId) + navigationBarHeight;
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        mainLayout.setLayoutParams(layoutParams);
                        bottomNavBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

    /**
     * Does nothing if setupCoverView has not run yet.
     */
    public void showCoverView(){
        if (recentLayout != null){
            // The bar is hidden first so it does not sit above the cover; hideCoverView shows it
            // again after removing the cover, if the page showed it.
            barShownUnderCover = bottomNavBar != null && bottomNavBar.getVisibility() == View.VISIBLE;
            hideBottomNavBar();
            recentLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The bar comes back only if showCoverView found it visible, so pages that hide the bar stay
     * without it.
     */
    public void hideCoverView() {
        if (recentLayout != null) {
            recentLayout.setVisibility(View.INVISIBLE);
            if (barShownUnderCover) showBottomNavBar();
        }
    }

    /**
     * From API 30 on, the height comes from the current window bounds, which include the system
     * bars. Older versions use the default display's heightPixels instead.
     */
    public int getDeviceHeight(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();

            return windowMetrics.getBounds().height();
        }else{
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }
}
