/*
 * Stand-in for the callbacks of an old Google Play services client, which no registry here
 * serves. Only the members that the app and the LocationClient stand-in call.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	interface OnConnectionFailedListener {
	}
}
