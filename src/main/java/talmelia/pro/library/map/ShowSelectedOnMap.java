/*
 * Shows one place from AppUtils.mapLocation as a marker on a Google map, with a loading banner
 * while the place is resolved. onCreate starts two things at once: the async map setup, which ends
 * in onMapReady, and LoadTask, which resolves coordinates on a background thread between the pulse
 * animation and the banner fade. Since either can finish first, the marker is added on the UI
 * thread and kept in pendingMarker until the map exists. The resolved "lat,lon" is stored in
 * selectedLocation and handed to Directions when the directions button is tapped.
 */
package talmelia.pro.library.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import talmelia.pro.library.Drawables;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

public class ShowSelectedOnMap extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback
{
	RelativeLayout bannerLayout;
	Button  closeButton;	
	TextView titleText;
	TextView subtitleText;
	
	/**
	 * Written on the background thread by loadCoordinates; it stays "" if nothing was resolved,
	 * and Directions then gets an empty destination.
	 */
	String  selectedLocation = "";

    private GoogleMap googleMap;
    /**
     * Only the latest deferred marker is kept; onMapReady runs it once the map is available.
     */
    private Runnable pendingMarker = null;
    TranslateAnimation pulseAnimation = null;

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background lookup, so the
     * banner animates for the whole time geocoding takes.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... arg0)
		{
			loadCoordinates();

			return null;		
		}

		@Override
		protected void onPostExecute(Void result)
		{
			fadeOutBanner();
		}

		@Override
	    protected void onPreExecute()
	    {
			startPulseAnimation();
	    }
    }

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();

		AppUtils.onActivityResumed(this);
	}

    public void startPulseAnimation()
    {
    	((RelativeLayout)findViewById(ViewIds.loadingOverlayLayout)).setVisibility(View.VISIBLE);
    	
    	RelativeLayout bannerLayout, sphereLayout;
    	
    	bannerLayout = (RelativeLayout)findViewById(ViewIds.loadingBannerLayout);
    	sphereLayout = (RelativeLayout)findViewById(ViewIds.loadingSphereLayout);
    	
    	bannerLayout.setVisibility(View.VISIBLE);
    	bannerLayout.setBackgroundColor(Color.argb(0x55, 0x00, 0x00, 0x00));

		if (pulseAnimation != null) pulseAnimation.cancel();
    	
		// Slides the sphere horizontally from 20dp in pixels to the screen width plus the same
		// amount; at density 2.0 and a width of 1080 that is 40 to 1120 px, restarting every 2 s.
		pulseAnimation = new TranslateAnimation((int)(20 * AppUtils.screenDensity + 0.5),
			                                AppUtils.screenWidth + (int)(20 * AppUtils.screenDensity + 0.5), 0, 0);
   	    pulseAnimation.setDuration(2000);
   	    pulseAnimation.setFillAfter(true);
   	    pulseAnimation.setRepeatCount(Animation.INFINITE);
   	    pulseAnimation.setRepeatMode(Animation.RESTART);

   	    sphereLayout.startAnimation(pulseAnimation);    	  
    }
	
	/**
	 * Posted to the UI thread because loadCoordinates calls it from the background task. It uses
	 * googleMap, which is assigned only in onMapReady: until then the marker waits for onMapReady.
	 */
	public void addMarker(final double latitude, final double longitude)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both this runnable and onMapReady run on the UI thread, so the map either exists
				// here or onMapReady will still run the stored marker.
				if (googleMap == null) { pendingMarker = this; return; }
				String markerName = AppUtils.mapLocation;
		        LatLng selLatLon = new LatLng(latitude, longitude);
 		        
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(selLatLon);
				markerOptions.title(AppUtils.mapTitle).snippet(markerName)
				             .icon(BitmapDescriptorFactory.fromResource(Drawables.mapMarker));
				googleMap.addMarker(markerOptions);

		        // Zooms in to level 12 after onMapReady's starting view at level 8.
		        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));				
			}
		});
	}
	
	public void loadCoordinates()
	{	
		String location = AppUtils.mapLocation;

		String latLon = "";
		boolean isLatLon = false;
		
		// "@lat,lon" is taken as coordinates, anything else is geocoded
		if ((location.startsWith("@")) && (location.contains(",")))
		{
			location = location.replaceAll("^@", "");
				
			if (location.split(",").length == 2)
			{
				latLon = location;
				isLatLon = true;
			}
		}		
			
		if (isLatLon == false)
		{
			latLon = AppUtils.geocodeAddress(location);
		}
			
		// Only the first two comma-separated parts are parsed; a parse failure is swallowed, so no
		// marker is shown and selectedLocation keeps its old value.
		if ((latLon.length() > 0) && (latLon.contains(",")))
		{
			try
			{
				double latitude  = Double.parseDouble(latLon.split(",")[0]);
				double longitude = Double.parseDouble(latLon.split(",")[1]);
				
				selectedLocation = latLon;
				
				addMarker(latitude, longitude);
			}
			catch (Exception e)
			{
    		}
		}
	}
	
	/**
	 * Stops the pulse, switches the banner to an opaque color, fades it out over 500 ms, then
	 * hides the banner and the overlay and restores the banner's translucent background for the
	 * next use.
	 */
	public void fadeOutBanner()
    {   
		if (pulseAnimation != null) pulseAnimation.cancel();		
		
    	RelativeLayout bannerLayout, sphereLayout;
    	
    	bannerLayout = (RelativeLayout)findViewById(ViewIds.loadingBannerLayout);
    	
    	sphereLayout = (RelativeLayout)findViewById(ViewIds.loadingSphereLayout);
    	sphereLayout.clearAnimation();
    	
    	bannerLayout.setBackgroundColor(Color.argb(0xff, 0xaa, 0x00, 0x00));

    	AlphaAnimation alphaAnimation; 
    	alphaAnimation = new AlphaAnimation(1, 0);
 	    alphaAnimation.setDuration(500);
 	    alphaAnimation.setAnimationListener(new Animation.AnimationListener()
    	{ 		  
    		@Override
    		public void onAnimationEnd(Animation animation)
    		{
    			RelativeLayout bannerLayout;
    			bannerLayout = (RelativeLayout)findViewById(ViewIds.loadingBannerLayout);
    			
				bannerLayout.clearAnimation();
				bannerLayout.setBackgroundColor(Color.parseColor("#29000000"));
				bannerLayout.setVisibility(View.GONE);

		    	((RelativeLayout)findViewById(ViewIds.loadingOverlayLayout)).setVisibility(View.GONE);
		    }
    		
    		@Override
    		public void onAnimationRepeat(Animation animation)
    		{
    		}

    		@Override
    		public void onAnimationStart(Animation animation)
    		{
        	}        
    	});
 	    
 	    bannerLayout.startAnimation(alphaAnimation);
    }
	
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		// The camera starts at AppUtils' default point; a later marker animates it to the selected
		// place.
		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.defaultLatitude,
				AppUtils.defaultLongitude), 8));

		// This clear comes before the pending marker is replayed below, so it cannot remove that
		// marker.
		this.googleMap.clear();

		// The my-location layer is turned on only on API 23 and later with fine location granted;
		// any exception from enabling it is ignored.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (androidx.core.content.ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			try
			{
				this.googleMap.setMyLocationEnabled(true);
			}
			catch (Exception e)
			{
			}
		}

		this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker)
			{
			}
		});

		// Adds a marker that loadCoordinates resolved before the map was ready.
		if (pendingMarker != null) pendingMarker.run();
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == ViewIds.backButton)
		{
			finish();
		}
		else
		if (view.getId() == ViewIds.directionsButton)
		{
			Intent intent = new Intent(this, Directions.class);
			// Passes the resolved "lat,lon" from loadCoordinates, or "" if the tap comes before it
			// is set or resolution failed.
			intent.putExtra("location", this.selectedLocation);
			startActivity(intent);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.showSelectedOnMap);

		this.titleText = (TextView)findViewById(ViewIds.mapTitleText);
		this.subtitleText = (TextView)findViewById(ViewIds.mapSubtitleText);

		this.bannerLayout = (RelativeLayout)findViewById(ViewIds.mapBannerLayout);
        this.bannerLayout.setVisibility(View.GONE);
		
		Button backButton = (Button)findViewById(ViewIds.backButton);

		backButton.setTypeface(AppUtils.buttonTypeface);
		
		// This is the same back button looked up above, now registered for clicks as closeButton.
		this.closeButton = (Button)findViewById(ViewIds.backButton);		
		this.closeButton.setOnClickListener(this);
        
		Button directionsButton = (Button)findViewById(ViewIds.directionsButton);
    	directionsButton.setOnClickListener(this);

		MapsInitializer.initialize(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.mapFragment);
        mapFragment.getMapAsync(this);

		// Uses the thread pool executor, so this load is not queued behind other AsyncTasks on the
		// default serial executor.
		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
