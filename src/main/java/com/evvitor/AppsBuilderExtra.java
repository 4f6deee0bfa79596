package com.evvitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/** User location through the Google Play services location client */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/** Retrieve the location at start, when the app has GPS enabled */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
		if(application.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	/** Create the shared location client and connect it */
	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}
}
