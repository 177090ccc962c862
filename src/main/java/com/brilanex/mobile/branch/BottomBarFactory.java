package com.brilanex.mobile.branch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

/**
 * Builds the bottom navigation bar and loads pages in the Cordova web view. The hiddenURLs list is
 * filled in the background.
 */
public class BottomBarFactory extends ConstraintLayout {
    public static String TAG = "BottomBarFactory";
    Context stashContext = null;
    BottomNavigationView bottomBar ;
    CordovaWebView stashAppView;
    /**
     * Empty until the first tap, then set once to the part of the URL before "/sso".
     */
    String basePath = "";

    // URLs fetched from the server, stored in lower case
    public List<String> hiddenURLs = new ArrayList<>();

    public BottomBarFactory(Context context, CordovaWebView AppView) {
        super(context);
        stashContext = context;
        stashAppView = AppView;
    }

    /**
     * Inflates the menu layout into this view, starts the hidden-URL fetch and wires taps to page
     * loads. Returns the inflated bar.
     */
    public BottomNavigationView BuildBottomBar(){

        // Inflate the bottom nav menu
        ConstraintLayout root = (ConstraintLayout) inflate(stashContext, R.layout.bottom_navigation_menu,this);
        bottomBar = root.findViewById(R.id.mcu_nav_view);

        FetchAndPersistHiddenURLs();

        bottomBar.setOnItemSelectedListener (new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                int id = menuItem.getItemId();
                String title = menuItem.getTitle().toString();



                if (basePath == ""){
                    basePath = stashAppView.getUrl().split("/sso")[0];
                }

                Log.d("BottomButtonFactory", "Button press detected for id: " + id + " and title " + title);
                // The guards test the page being shown, lowercased as the page-start code does.
                String shownUrl = stashAppView.getUrl().toLowerCase();

                switch (id){
                    case R.id.button_1:
                        Log.i("BottomButtonFactory", "Navigate to Home");
                        if (!shownUrl.contains("mobile/accounts")) {
                            // Calls the page's showLoader() script first, then loads the target
                            // page under basePath.
                            stashAppView.loadUrl("javascript:showLoader();");
                            stashAppView.loadUrl(basePath + "/sso/mobile/accounts/index");
                        }
                        break;

                    case R.id.button_2:
                        Log.i("BottomButtonFactory", "Navigate to Transfer");
                        if (!shownUrl.contains("mobile/transfers")) {
                            stashAppView.loadUrl("javascript:showLoader();");
                            stashAppView.loadUrl(basePath + "/sso/mobile/transfers/setuptransfer");
                        }
                        break;

                    case R.id.button_3:
                        Log.i("BottomButtonFactory", "Navigate to Deposit");
                        if (!shownUrl.contains("mobile/mrdc")) {
                            stashAppView.loadUrl("javascript:showLoader();");
                            stashAppView.loadUrl(basePath + "/sso/mobile/mrdc/predeposit");
                        }
                        break;

                    case R.id.button_4:
                        Log.i("BottomButtonFactory", "Navigate to Cards");
                        if (!shownUrl.contains("ob/cardsportal")) {
                            stashAppView.loadUrl("javascript:showLoader();");
                            stashAppView.loadUrl(basePath + "/sso/ob/CardsPortal/Index");
                        }
                        break;

                    case R.id.button_5:
                        Log.i("BottomButtonFactory", "Navigate to Pay Bills");
                        if (!shownUrl.contains("ob/billpay")) {
                            stashAppView.loadUrl("javascript:showLoader();");
                            stashAppView.loadUrl(basePath + "/sso/ob/billpay/payeeselectionforpayment");
                        }
                        break;
                }
                // Returning true shows the tapped item as selected for every id, including ones no
                // case matches.
                return true;
            }

        });

        return bottomBar;
    }

    public void FetchAndPersistHiddenURLs() {

        // Add a mandatory URL
        hiddenURLs.add("file://");
        String url = stashAppView.getPreferences().getString("NoNavBarURLs", "https://apps.credit-union.example/sso/ob/noNavBarURLs.txt");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL obj = new URL(url);
                    HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                    con.setRequestMethod("GET");
                    int responseCode = con.getResponseCode();
                    // If GET request successful
                    if (responseCode == HttpsURLConnection.HTTP_OK){
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            // Skips lines starting with "**", so "**note" is dropped. Other lines
                            // are stored lowercased, and empty or single "*" lines are kept.
                            if (!(inputLine.length() >= 2 && inputLine.startsWith("**"))
                            ){
                                hiddenURLs.add(inputLine.toLowerCase());
                            }
                            else {
                                LOG.d(TAG, "FetchAndPersistHiddenURLs - Ignore line found: " + inputLine);
                            }
                        }
                        in.close();
                        LOG.d(TAG, "FetchAndPersistHiddenURLs - Hidden URLs fetched successfully.");
                    }
                    else {
                        LOG.d(TAG, "FetchAndPersistHiddenURLs - GET request failure. Response code: " + String.valueOf(responseCode));
                    }
                    con.disconnect();
                }
                catch (Exception error){
                    LOG.e(TAG, "FetchAndPersistHiddenURLs - GET request unsuccessful" + error);
                }


            }
        });
    }
}
