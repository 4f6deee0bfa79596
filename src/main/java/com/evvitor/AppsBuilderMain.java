/*
 * Launches the app. onCreate hands the application an init callback. Unless the launch mode is a
 * push one, startJobs checks the bundled app JSON and then chains the start-up jobs through
 * callbacks, each job starting the next when it finishes. The order is beacons, then the sign-in
 * check for the first content view, then the mailing list, then the promo popup. A failed
 * integrity check stops the chain after showing a message.
 */
package com.evvitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.evvitor.AppsBuilderApplication.ABMode;
import com.evvitor.AppsBuilderApplication.ABResult;
import com.evvitor.AppsBuilderApplication.OnABAuthListener;
import com.evvitor.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/** The launcher activity: sets the application up, then runs the start-up jobs in turn */
public class AppsBuilderMain extends Activity {

	/**
	 * Receives the launch mode once the application has finished init.
	 */
	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		((AppsBuilderApplication) getApplication()).init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				// A push launch needs none of the start-up jobs
				if(mode != ABMode.PUSH) {
					startJobs();
				}
			}
		});
	}

	private void startJobs() {
		final AppsBuilderApplication application = (AppsBuilderApplication) getApplication();
		final JSONObject json = AppsBuilderApplication.getJsonApp(this);

		// A JSON that fails the integrity check leaves nothing to show, so no job runs after the
		// message.
		if(application.checkForIntegrity(this, json) == ABResult.FAILED) {
			application.getAbMessageBar(this, true).show("The app configuration could not be loaded.", "OK", -1, null);
			return;
		}
		application.checkForAuth(this);

		// Built first so the mailing-list step can take it as its completion listener; the promo
		// popup's own result is not used.
		final OnJobCompleteListener promo = new OnJobCompleteListener() {

			@Override
			public void callback(ABResult result) {
				application.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {

					@Override
					public void callback(ABResult result) {
					}
				});
			}
		};

		application.beacons(this, new OnJobCompleteListener() {

			@Override
			public void callback(ABResult result) {
				// The layout set by setContentView is the content's first child; overlays such as
				// the message bar are added after it.
				ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
				application.checkAuthApp(AppsBuilderMain.this, content.getChildAt(0), json, new OnABAuthListener() {

					@Override
					public void onAuthListener(ABResult result) {
						// The sign-in result is not checked: the mailing list runs whether or not
						// the user signed in.
						application.mailingList(AppsBuilderMain.this, promo);
					}
				}, true);
			}
		});
	}
}
