/*
 * Shows a splash screen with a sliding loading bar while it runs start-up checks, then hands over
 * to MainScreen_Integrated. onCreate sets up the layout, ads, billing, the search store and a
 * background preload, then starts a chain on the main thread: network check, Play Services check,
 * device ID fetch. Each step re-posts itself on a delay until it passes or the activity is
 * destroyed. The device ID can come from the Firebase token or from a local broadcast, and
 * deviceIdReceived lets only the first one through. The code then polls AppUtils.paramsLoaded
 * every 500 ms, stores the ID, opens the main screen and finishes this activity.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.BillingManager;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SearchStore;

import java.util.HashMap;
import java.util.List;

public class SplashAndLoadParams extends FragmentActivity
{
TranslateAnimation loadingAnimation;
/**
 * Counts failed Play Services checks; only the first two failures show the system prompt, and
 * later ones just keep polling.
 */
int playServicesRetries=0;
/**
 * Set once an ID is accepted, so the Firebase callback, its retries and the broadcast receiver
 * cannot each open the main screen.
 */
boolean deviceIdReceived=false;



/**
 * Listens for the local "cProServiceResponse" broadcast registered in onCreate. It forwards a
 * non-empty "device_id" notification parameter unless an ID was already taken.
 */
private BroadcastReceiver notificationReceiver=new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String	notifType=intent.getStringExtra("localNotificationType");
		String	notifParam=intent.getStringExtra("notificationParamStr");

		if ((notifType!=null) && (notifType.equals("device_id")) && (notifParam.length()>0) && (deviceIdReceived==false))
			onDeviceIdReceived(notifParam);
	}
};


/**
 * Shows the logo layout and starts the bar animation; checkPlayServices calls this again after
 * stopLoadingAnimation has hidden it.
 */
private void startLoadingAnimation()
{
	RelativeLayout logoLayout=(RelativeLayout)findViewById(ViewIds.loadingLayout);
	logoLayout.setVisibility(View.VISIBLE);
	RelativeLayout neonLayout=(RelativeLayout)findViewById(ViewIds.loadingBar);
	int animWidth=AppUtils.screenWidth;
	// Converts 20 dp to pixels with rounding. At density 2.0, 20*2+0.5 gives 40, so on a 1080 px
	// screen the bar slides from x=40 to x=1120 every 2 s and restarts forever.
	int startPos=(int)(20.0*AppUtils.screenDensity+0.5);
	loadingAnimation=new TranslateAnimation(startPos, animWidth+startPos, 0, 0);
	loadingAnimation.setDuration(2000);
	loadingAnimation.setFillAfter(true);
	loadingAnimation.setRepeatCount(Animation.INFINITE);
	loadingAnimation.setRepeatMode(Animation.RESTART);
	neonLayout.startAnimation(loadingAnimation);
}


private void fetchDeviceId()
{
	FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
		@Override
		public void onComplete(Task<InstanceIdResult> task) 
		{
			// A failed token task waits and asks again, as an empty token does.
			String deviceId=task.isSuccessful() ? task.getResult().getToken() : null;
			if ((deviceId==null) || (deviceId.length()==0))
			{
				showStatusMessage("Waiting for Google to provide your device ID. If it takes too long, try resetting your account in phone Settings.");
				Handler handler=new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						// The broadcast receiver can deliver the ID during the 5 s wait. This flag
						// then stops the retry, as leaving the splash does.
						if ((deviceIdReceived==false) && !isDestroyed())
							fetchDeviceId();
					}
				}, 5000);						
				return;
			}

			if (deviceIdReceived==false)
				onDeviceIdReceived(deviceId);
		}
	});
}



private void checkPlayServices()
{
	GoogleApiAvailability gmsApi=GoogleApiAvailability.getInstance();
	
	// While Play Services is missing, the bar is hidden and this check is re-posted every 2 s. The
	// counter starts at 0, so calls one and two raise it to 1 and 2 and show the install prompt;
	// from the third call on it is 3 or more, and only the message stays.
	if (gmsApi.isGooglePlayServicesAvailable(this)!=ConnectionResult.SUCCESS)
	{
		showStatusMessage("Please install Google Play Services to communicate with cPro users...");
		stopLoadingAnimation();
		if (++playServicesRetries<3)
			gmsApi.makeGooglePlayServicesAvailable(this);
		Handler handler=new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (!isDestroyed())
					checkPlayServices();
			}
		}, 2000);						
		return;
	}

	// Success clears the message, restores the animation and moves on to the device ID step.
	showStatusMessage("");
	startLoadingAnimation();
	fetchDeviceId();
}




private void checkInternetConnection()
{
	// First link of the chain: it re-posts itself every 2 s until AppUtils reports a network, and
	// only then checks Play Services.
	if (AppUtils.isNetworkAvailable(this)==false)
	{
		showStatusMessage("No Internet connection...");
		Handler handler=new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (!isDestroyed())
					checkInternetConnection();
			}
		}, 2000);						
		return;
	}

	showStatusMessage("");
	checkPlayServices();
}


private void onDeviceIdReceived(final String deviceId)
{
	if (deviceId.length()==0)
		return;

	deviceIdReceived=true;

	showStatusMessage("");
	// While parameters are not ready, the same ID is retried every 500 ms. The flag is already
	// set, so a second source cannot start a parallel wait.
	if (AppUtils.paramsLoaded==false)
	{
		Handler handler=new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (!isDestroyed())
					onDeviceIdReceived(deviceId);
			}
		}, 500);						
		return;
	}

	// The ID is saved only after parameters are loaded, and then the splash is replaced.
	AppUtils.setDeviceId(deviceId,this);
	openMainScreen();
}

/**
 * An empty message hides the status box; message must not be null, since its length is read.
 */
private void showStatusMessage(String message)
{
	RelativeLayout messageLayout=(RelativeLayout) findViewById(ViewIds.statusMessageLayout);
	TextView messageText=(TextView) findViewById(ViewIds.statusMessageText);
	if (message.length()==0)
	{
		messageLayout.setVisibility(View.INVISIBLE);
		message="";
	}
	else
		messageLayout.setVisibility(View.VISIBLE);

	messageText.setText(message);
}


private void setupHeader()
{
	TypefaceTextView categoryHeader=(TypefaceTextView) findViewById(ViewIds.categoryHeader);
	ImageView categoryIcon=(ImageView) findViewById(ViewIds.categoryIcon);
	if (!"".equals("electronics"))
	{
		// Shows the category icon at 75% opacity and the fixed "electronics" header text.
		categoryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.categoryIcon,null));
		categoryIcon.setAlpha(0.75f);

		categoryHeader.setText("electronics");
	}
}



private void handleLaunchIntent(Intent intent)
{
	// Cleared first, so a link from an earlier intent does not remain when onNewIntent brings one
	// without a link.
	AppUtils.launchLinkParam="";

	String intentAction=intent.getAction();
	Uri receivedUri=intent.getData();

	if (!Intent.ACTION_VIEW.equals(intentAction))
		return;

	if (receivedUri==null)
		return;

	List<String> segments=receivedUri.getPathSegments();

	// A path such as /l/abc gives the segments [l, abc], and abc becomes the link parameter;
	// otherwise a URI that contains delete_account is kept whole.
	if ((segments.size()>=2) && ("l".equals(segments.get(0))))
	{
		AppUtils.launchLinkParam=segments.get(1);
	}
	else if (receivedUri.toString().contains("delete_account"))
	{
		AppUtils.launchLinkParam=receivedUri.toString();
	}
}



/**
 * Runs network and disk preloading off the main thread; its pre and post hooks do nothing.
 */
private class PreloadTask extends AsyncTask<Void, Void, Void> 
{
	@Override
	public void onPreExecute()
	{
	}
 
	@Override
	public Void doInBackground(Void... args) 
	{
		// The approximate place the server tells from this device's address, for a posting made without GPS.
		HashMap<String, String>	place=AppUtils.parseResponse(HttpFetcher.get("https://"+AppUtils.serverHost+"/l/ip.x"));
		// Coordinates are only updated when the response names a location. The current values go
		// to parseDoubleBounded along with the valid latitude and longitude ranges.
		if (place.containsKey("location"))
		{
			AppUtils.ipLatitude=AppUtils.parseDoubleBounded(place.get("latitude"), AppUtils.ipLatitude, -90, 90);
			AppUtils.ipLongitude=AppUtils.parseDoubleBounded(place.get("longitude"), AppUtils.ipLongitude, -180, 180);
			AppUtils.ipLocationName=place.get("location");
		}
		// Loads search data with this activity as context, after the place lookup has finished.
		SearchStore.preload(SplashAndLoadParams.this);
				
		return null;
	}
	
	@Override
	public void onPostExecute(Void unused) 
	{
	} 
}




private void openMainScreen()
{
	Intent	intent=new Intent(this, MainScreen_Integrated.class);
	// Clearing the task makes the main screen the new root, so Back cannot return to the splash;
	// finish then ends this activity behind a fade.
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	startActivity(intent);
	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	finish();
}



/**
 * Hides the logo layout and stops the bar; used while Play Services is missing.
 */
private void stopLoadingAnimation()
{
	RelativeLayout logoLayout=(RelativeLayout)findViewById(ViewIds.loadingLayout);
	logoLayout.setVisibility(View.INVISIBLE);
	RelativeLayout neonLayout=(RelativeLayout)findViewById(ViewIds.loadingBar);
	neonLayout.clearAnimation();
}




@Override
protected void onResumeFragments() 
{
	super.onResumeFragments();
	// Reports the resume to AppUtils after the fragments have resumed.
	AppUtils.onActivityResumed(this);    
}






@Override
public void onCreate(Bundle savedInstanceState) 
{
	// Starts Mobile Ads initialization before anything else; its completion callback does nothing.
	MobileAds.initialize(this, new OnInitializationCompleteListener() {
		@Override
		public void onInitializationComplete(InitializationStatus initializationStatus) 
		{
		}
	});
	super.onCreate(savedInstanceState);


	handleLaunchIntent(getIntent());

	setContentView(LayoutIds.splashScreen);

    // The layout must be set before this, because the animation looks up its views by id.
    startLoadingAnimation();

	//Set up the notification handler
	IntentFilter notificationFilter=new IntentFilter();
	// Registered before the check chain starts, so a device ID broadcast that arrives during any
	// step is caught.
	notificationFilter.addAction("cProServiceResponse");
	LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, notificationFilter);

	AppUtils.initDefaults();	
	SearchStore.init();	

	setupHeader();

	AppUtils.billingManager=new BillingManager(getApplicationContext());
	BillingManager.initialize(this);
	
		
	// Reset before the preload and the check chain start, so onDeviceIdReceived waits for a fresh
	// load.
	AppUtils.paramsLoaded=false;

	// Uses the thread pool executor so the preload runs in parallel instead of queuing on the
	// default serial AsyncTask executor.
	new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


	// Starts the network, Play Services and device ID chain.
	checkInternetConnection();
}





@Override
protected void onDestroy() 
{
	// Delayed retries that are still pending check isDestroyed and stop on their own.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
	super.onDestroy();
}

@Override
protected void onNewIntent(Intent intent) 
{
	super.onNewIntent(intent);
	// A new launch intent that arrives while the splash is showing replaces the stored link
	// parameter.
	handleLaunchIntent(intent);
}


}
