/*
 * Hosts the app's three swipeable pages (settings, camera and history) and picks the one that
 * opens first. onCreate resets the received-photo values in GlobalVars, builds the pager and reads
 * a first_boot flag from private preferences, opening settings only on the first launch. Back must
 * be pressed twice within two seconds to leave. Each onResume advances a GlobalVars counter. When
 * the counter was a multiple of ten, it asks the server for an ad unit id and then loads an
 * interstitial that is shown as soon as it has loaded.
 */
package com.lantevo.datemypics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import org.json.JSONException;
import org.json.JSONObject;

public class MainScreenActivity extends FragmentActivity{
	
	/**
	 * The first back press sets this and a delayed task clears it two seconds later; while it is
	 * true, the next back press leaves.
	 */
	boolean doubleBackToExitPressedOnce;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);

        // Each creation resets the received-photo state in GlobalVars to no photo, user "0" and
        // coordinates "0".
        GlobalVars.setTakePhoto(false);
        GlobalVars.setReceivedLatitude("0");
        GlobalVars.setReceivedLongitude("0");
        GlobalVars.setReceivedPhoto(null);
        GlobalVars.setReceivedUserid("0");
        
        context = getApplicationContext();
        activity = this;
        
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // passa il numero di FRAGMENT richiesto
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        
        // Access the device's key-value storage 
		SharedPreferences userdata = getSharedPreferences("userdata", MODE_PRIVATE);
        // An empty string means the key was never written, which is the first launch, so the pager
        // opens on settings and the flag is saved; any stored value opens the camera page instead.
        String boot = userdata.getString("first_boot", ""); 
        
        if (boot.equals("")){
        	pager.setCurrentItem(0);
        	SharedPreferences.Editor e = userdata.edit();
     		e.putString("first_boot","true");
         	e.commit(); 
        	
        }else{
        	pager.setCurrentItem(1);
        }
        
        
    }
    
    
    /**
     * Both are set in onCreate; activity is this instance and serves as the context for the
     * interstitial ad.
     */
    Context context;
    Context activity;

    
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
        	Fragment fragment;
            switch(pos) {

            case 0: 	
            	return SettingsFragment.newInstance("FirstFragment, Settings");
            case 1: 		
            	fragment = CameraFragment.newInstance();
            	break;
            case 2: 
            	fragment = HistoryFragment.newInstance();
            	break;
            	
            default:
            	fragment = CameraFragment.newInstance();
            	break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
           
        }
        
    }
    
    public void onBackPressed() {
    	if (doubleBackToExitPressedOnce) {
    	    super.onBackPressed();
    	    return;
    	}

    	this.doubleBackToExitPressedOnce = true;
    	Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

    	// The Handler is created on the main thread, so the reset runs there after 2000 ms; a back
    	// press within that window reaches super.onBackPressed.
    	new Handler().postDelayed(new Runnable() {

    	    @Override
    	    public void run() {
    	        doubleBackToExitPressedOnce=false;                       
    	    }
    	}, 2000);
    }
    
    private InterstitialAd interstitialAd;
    private static final String LOG_TAG = "InterstitialSample";
    static String adv_id;
    
    
    /**
     * The counter is checked before it is incremented, so with the counter at 0, 10 or 20 an ad is
     * requested, and for the nine values between, none is.
     */
    @Override  
    protected void onResume() {
       super.onResume();
       
       //Trigger Condition
       if (GlobalVars.getAdvFreq()%10==0){
       
	       AsyncHttpClient client = new AsyncHttpClient(80, 443);
			PersistentCookieStore myCookieStore = new PersistentCookieStore(getApplicationContext());
			client.setCookieStore(myCookieStore);
			
			// This is reset on each qualifying resume, and a successful answer overwrites it with
			// the server's "adv" value before the ad is created.
			adv_id="ca-app-pub-0000000000000000/0000000000";
			
			client.get(GlobalVars.getUrl()+"ads/get_adv", new AsyncHttpResponseHandler() {
			
				@Override
			    public void onSuccess(String response) {
			        // called when response HTTP status is "200 OK"
					try {
						JSONObject jObject = new JSONObject(response);
						String resultString = jObject.getString("adv");
								
						adv_id=resultString;
					
						// The ad is built only after the id arrives and is shown from onAdLoaded;
						// a failed load is only logged.
						interstitialAd = new InterstitialAd(activity);
				        interstitialAd.setAdUnitId(adv_id);
				        loadInterstitial();
				        interstitialAd.setAdListener(new AdListener() {
				   	        @Override
				   	        public void onAdLoaded() {
				   	            Log.d(LOG_TAG, "onAdLoaded");
				   	         showInterstitial();
				   	        }

				   	        @Override
				   	        public void onAdFailedToLoad(int errorCode) {
				   	            String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
				   	            Log.d(LOG_TAG, message);
				   	         
				   	        }

				   	   
				   	    	});
				            
				        } catch (JSONException e) {
				            e.printStackTrace();
				        }
					}
		   		});
       		}
       
       	// Runs on every resume, whether or not an ad was requested.
       	GlobalVars.setAdvFreq(GlobalVars.getAdvFreq() + 1);
       
    }
    
    
    public void loadInterstitial() {
        // Load the ad.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only if loading has finished; otherwise it just logs.
     */
    public void showInterstitial() {
         if (interstitialAd.isLoaded()) {
             interstitialAd.show();
        } else {
            Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
        }
    }
    
    /**
     * Turns an AdRequest error code into a log label; any code outside the four listed gives an
     * empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

}
