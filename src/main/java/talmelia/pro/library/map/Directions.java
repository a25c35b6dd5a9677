/*
 * Shows driving directions in a WebView, from the device's last known position to the "location"
 * extra passed in the starting intent. onCreate sets up the view, tries once to read a last known
 * fix, then loads a maps URL built from both endpoints. Links are handled by
 * UrlIntentWebViewClient, and the back button closes the activity.
 */
package talmelia.pro.library.map;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.UrlIntentWebViewClient;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

import java.util.List;

public class Directions extends FragmentActivity implements View.OnClickListener
{
	WebView  webView;
	Button   backButton;
	/**
	 * Holds "lat,lon" once a fix is found; otherwise it stays "" and the URL is sent with an empty
	 * saddr.
	 */
	String   currentLatLng = "";

    private void loadLastKnownLocation()
	{
		// No lookup is made unless both AppUtils permission checks pass; otherwise currentLatLng
		// keeps its previous value.
		if ((AppUtils.checkPermission(this, 3)) && (AppUtils.checkPermission(this, 4)))
		{
			LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

			locationManager.getAllProviders();

			String locationProvider;

			// Passing false lists disabled providers too, so GPS can be chosen even when it is
			// switched off; the first listed provider is the fallback, and the network provider is
			// used when the list is empty.
			List<String> providers = locationManager.getProviders(false);

			if (providers.contains(LocationManager.GPS_PROVIDER))
			{
				locationProvider = LocationManager.GPS_PROVIDER;
			}
			else
			{
				if (providers.size() > 0) locationProvider = providers.get(0);
				else locationProvider = LocationManager.NETWORK_PROVIDER;
			}

			// This can be null when the provider has no cached fix, and then the start point stays
			// empty.
			Location location = locationManager.getLastKnownLocation(locationProvider);
			
			if (location != null)
			{
				currentLatLng = location.getLatitude() + "," + location.getLongitude();
			}
		}
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();

		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == ViewIds.backButton)
		{
			finish();
		}
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.directions);

		TextView textView;
		textView = (TextView)findViewById(ViewIds.headerText);
		textView.setText("");

		backButton = (Button)findViewById(ViewIds.backButton);
		backButton.setOnClickListener(this);
		
		webView = (WebView)findViewById(ViewIds.directionsWebView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new UrlIntentWebViewClient(this));

		Bundle parameterBundle = getIntent().getExtras();

		// Without extras the WebView is left blank and no location lookup happens.
		if (parameterBundle != null)
		{
		    loadLastKnownLocation();

			String location = parameterBundle.getString("location");
		    // The destination is inserted unencoded; ShowSelectedOnMap passes "lat,lon" or "".
		    webView.loadUrl("http://maps.google.com/maps?saddr=" + currentLatLng + "&daddr=" + location);
		}
    }
}
