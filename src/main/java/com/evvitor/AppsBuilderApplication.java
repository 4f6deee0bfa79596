/*
 * Holds the app's process-wide runtime state and hands it to activities: layout, demo and GPS
 * flags, the server domain, the app id and the cached app configuration JSON. Much of it is kept
 * in the one private preferences file named by AB_SHARED_PREFERENCES. init must run first from the
 * launching activity: it resets the flags, reads demo and GPS from string resources, fixes the
 * server and reports PUSH, DEMO or RELEASE to the caller. Startup jobs such as mailingList,
 * beacons, promoPopup and checkAuthApp report completion through listeners so callers can chain
 * them. Category helpers walk the JSON's "categories"/"child" tree by index paths. Facebook login
 * flows through the Session callback, and a lazily built Volley queue and ImageLoader serve
 * images.
 */
package com.evvitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.evvitor.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = "AppsBuilderApplication";
	
	/**
	 * Name of the private preferences file that every persisted setting in this class uses, with
	 * keys such as "parse", "urbanairship", "json", "server", "user_profile", the auth flags and
	 * the timestamp keys written by setNextFeed.
	 */
	public final static String AB_SHARED_PREFERENCES = "com.evvitor.AB_SHARED_PREFERENCES";
	/**
	 * Intent extra key: init treats any non-null value of it on the launching intent as a push
	 * launch and skips normal setup.
	 */
	public final static String AB_NOTIFICATION_PUSH_INTENT	= "com.evvitor.PUSH_INTENT";
	
	public final static String AB_BROADCAST = "com.evvitor.intent.action.broadcast";
	public final static String AB_SERVICES = "com.evvitor.intent.action.services";
	public final static String AB_BEACONS_SERVICES = "com.evvitor.intent.action.beacons_services";
	public final static String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

	public final static int AB_NOTIFICATION_AUDIO	= 0;
	public final static int AB_NOTIFICATION_PUSH	= 1;
	
	/**
	 * Last feed read by getFeed; overwritten on each call and set to null when the stored text is
	 * not valid JSON.
	 */
	private JSONObject feeds;
	
	/**
	 * Created lazily by getMediaPlayer and then reused, so all callers share one player.
	 */
	private FFmpegMediaPlayer player;
	
	/**
	 * Static, so shared across the process; 0 is the not-loaded marker, on which getAppId parses
	 * the app_id string resource.
	 */
	private static int APP_ID = 0;
	
	/**
	 * Process-wide cache of the app configuration JSON; null until getJsonApp loads it or
	 * setJsonApp stores one.
	 */
	private static JSONObject jsonApp = null; 
	
	/**
	 * getServer recomputes this on every call for non-demo apps and reads the saved value only
	 * once for demo apps.
	 */
	private String server = null;
	
	/**
	 * Reset to false by init and changed through the setters; held only in memory, never
	 * persisted.
	 */
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;
	
	/**
	 * Set by init from the gps string resource, where "1" means enabled.
	 */
	private boolean gpsEnabled;

	/**
	 * Activity from the latest facebookLoginClicked call; the session callback uses it to reach
	 * the application and the app id.
	 */
	Activity activity;
	
	/**
	 * Listener from facebookLoginClicked, told SUCCESS once the Facebook session is opened.
	 */
	private OnABAuthListener authCallback;
	
	private static boolean demo = false;
	
	private static WebView advWebView;
	
	/**
	 * Not assigned in this class; getGoogleServicesLocationClient calls
	 * AppsBuilderExtra.setUserLocationRetrieve while it is null and then returns whatever it
	 * holds.
	 */
	public static LocationClient mLocationClient;
	
    /**
     * Set true once facebookLoginClicked starts opening a session; facebookView tests it together
     * with a closed session.
     */
    public boolean facebookSessionStarted = false;

	public static final int MENU_PROFILE = 0x00FFFFF2;
	public static final int MENU_LOGOUT = 0x00FFFFF1;
	
	/**
	 * Startup mode given by init: PUSH when launched from a notification intent, otherwise DEMO or
	 * RELEASE from the demo resource.
	 */
	public static enum ABMode { DEMO, RELEASE, PUSH};
	public static enum ABResult { SUCCESS, FAILED};
	
	public interface ABSwipeToRefreshListener {

		void onRefresh();
		
	}
	
	/**
	 * Result holder for OnAsyncDownloadCompleteListener; _result carries the downloaded body as
	 * text, which the callers here parse as JSON.
	 */
	static final class DownloadData {

		public String _result;
		public Bundle _args;

	}
	
	/**
	 * Outcome of authentication checks; checkAuthApp and facebookView report SUCCESS through it.
	 */
	public interface OnABAuthListener {

		void onAuthListener(ABResult result);

	}
	
	public interface OnAsyncDownloadCompleteListener {

		void onAsyncDownloadComplete(DownloadData result);

	}
	
	public interface OnAsyncDownloadQueueCompleteListener {

		void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
		
	}
	
	/** Callback with the downloaded JSON object */
	public interface OnAsyncJSONDownloadCompleteListener {

		void onAsyncDownloadComplete(JSONObject json);

	}
	
	/**
	 * Completion callback used to chain startup jobs such as mailingList, beacons and promoPopup.
	 */
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
	/** Success Listener */
	public interface OnSuccessListener {

		void callback(boolean success);
		
	}
	
	/**
	 * Limit the amount of memory used for buffering images.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024; // 4 MB;
	/**
	 * Built and started once by getRequestImgQueue and shared by the whole process; it keeps a
	 * disk cache, while MEMORY_CACHE bounds the in-memory bitmap cache made in getImageLoader.
	 */
	private static RequestQueue requestImgQueue;
	/**
	 * Both this loader and its cache are created together the first time getImageLoader runs.
	 */
	private static ImageLoader mImageLoader = null;
	private static ImageLoader.ImageCache mImageCache = null;
		
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate only calls registerToExternalPushService, which reads the stored "parse"
		// settings.
		registerToExternalPushService(getApplicationContext());
	}
	
	
	/**
	 * Runnable on main UI Thread
	 * @param a
	 * @param runnable
	 */
	public static void prepareRunnableMainThread(Activity a, Runnable runnable) {		
		// Make sure we have an activity to work with
		if (a != null) {
			// runOnUiThread runs the task at once when already on the UI thread and posts it
			// otherwise; a null activity drops the task silently.
			a.runOnUiThread(runnable);
		}
	}
	

	/*** Parse & other Push Services ***/

	public void registerToExternalPushService(Context context) {
		// Reads the "parse" entry from preferences; the returned object is not kept here.
		getParseInfo(context);
    }

	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// The Facebook SDK calls this on session state changes; all handling happens in
		// facebookView.
		facebookView(session);
	}
	
	private void facebookView(final Session session) {

		// On an opened session: mark Facebook auth in preferences, fetch the user profile on a
		// background thread, and report SUCCESS at once without waiting for the download.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	// Relies on the activity saved by facebookLoginClicked, so that method must
			    	// run before any session callback.
			    	final AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
			        
			        HashMap<String, String> params = new HashMap<String, String>();
			        // The user_profile resource is a format string filled with the app id and
			        // appended to the server domain; the session's access token goes as the
			        // "token" parameter.
			        String url = application.getServer() + String.format(getString(R.string.user_profile), AppsBuilderApplication.getAppId(activity));
			        params.put("token", session.getAccessToken());
			        
			        Utilities.getRemoteFile(getApplicationContext(), url, params, new OnAsyncDownloadCompleteListener() {
			        	
						@Override
						public void onAsyncDownloadComplete(DownloadData result) {
							String json = result._result;
							JSONObject jsonrpc;
							try {
								jsonrpc = new JSONObject(json);
								// Stores the "user_profile" value as text; a parse error, or a
								// missing key that makes opt return null and toString throw, is
								// swallowed and leaves the stored profile as it was.
								application.setUserProfile(getApplicationContext(), jsonrpc.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
			        }, false);
			    }
			}).start();		
									
			// Runs right after the thread starts, so the listener may fire before the profile is
			// saved.
			authCallback.onAuthListener(ABResult.SUCCESS);
			
		} else if (facebookSessionStarted && session.isClosed()) {
			// User clicked the "logout" button, it is not necessary handle it again here
		}
	}

  /*** Extra Close	 ***/

	public JSONObject getParseInfo(Context context) {
		// Returns the stored "parse" JSON, or an empty object when nothing is stored or the stored
		// text does not parse.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		JSONObject json = null;
		try {
			json = new JSONObject(sharedPreferences.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
	public JSONObject getUrbanairshipInfo(Context context) {
		// Like getParseInfo for the "urbanairship" key, except that unparsable stored text makes
		// it return null rather than an empty object.
		SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		JSONObject json = null;
		try {
			json = new JSONObject(sharedPreferences.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	static public void setParseInfo(Context context, String applicationID, String clientKey) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();

    	// Both null removes the entry; otherwise the values are stored as application_id and
    	// client_key, and a single null value is left out because JSONObject.put with null removes
    	// the mapping.
    	if(applicationID == null && clientKey == null) {
    		editor.remove("parse").commit();
    	}
    	else
    	{
    		JSONObject json = new JSONObject();
    		try {
				json.put("application_id", applicationID);
				json.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		editor.putString("parse", json.toString()).commit();
    	}
	}
	
	static public void setUrbanairshipInfo(Context context, String parameterGCMSender, String parameterKey, String parameterSecret) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

    	// All three null clears the entry and returns; otherwise every non-null value is written
    	// and null ones are left out of the object.
    	if(parameterGCMSender == null && parameterKey == null && parameterSecret == null) {
    		editor.remove("urbanairship").commit();
    		return;
    	}
		
		JSONObject json = new JSONObject();
		try {
			json.put("gcm_sender", parameterGCMSender);
			json.put("app_key",    parameterKey);
			json.put("app_secret", parameterSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", json.toString()).commit();
	}
	
	static public LocationClient getGoogleServicesLocationClient(Context context) {
		
		if(mLocationClient == null) {
			AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
			appsBuilderExtra.setUserLocationRetrieve(context);
		}		
		return mLocationClient;
	}

	static public boolean isDemoApp() {
		return demo;
	}
	
	private void setGpsEnabled(Boolean enable) {
		gpsEnabled = enable;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	public void setAppLayoutTab(Boolean enable) {
		isLayoutTab = enable;
	}
	
	public void setAppLayoutFixedMenu(Boolean enable) {
		isLayoutFixedMenu = enable;
	}
	
	public void setAppLayoutTabSlide(Boolean enable) {
		isLayoutTabSlide = enable;
	}
	
	public void setNoLandscape(boolean nol) {
		noLandscape = nol;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	private void setAppDemo(boolean enable) {
		demo = enable;
	}
	
	public FFmpegMediaPlayer getMediaPlayer() {
		if(player == null) {
			player = new FFmpegMediaPlayer();
		}
		return player;
	}
	
	public String setNextFeed(Activity activity, final JSONObject feed) {
		
		// The key is the current time in milliseconds and is returned to the caller, who passes it
		// later to getFeed; two calls in the same millisecond share a key and the second feed
		// replaces the first.
		final String id = String.valueOf(System.currentTimeMillis());
		
		try {
			// Write failures are printed and ignored; the id is returned even if nothing was
			// stored.
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(id, feed.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	public JSONObject getFeed(Activity activity, String key) {
		String feed = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		// One-shot read: the entry is removed right after reading, so a second call with the same
		// key parses an empty string, fails and returns null.
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			feeds = new JSONObject(feed);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
		return feeds;
	}

	public static void setJsonApp(Context context ,JSONObject json) {

		//If is not null and has a value, then we can set it.
		//This behaviour is needed if there is any error in the json str.
		if(json != null) {
			// A null json is ignored, keeping the earlier in-memory and stored copies.
			jsonApp = json;
			SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("json", json.toString()).commit();
		}
	}
	
	public static JSONObject getJsonApp(Context context) {

		// Loads once: the stored "json" preference first, then the cached file from Utilities; if
		// parsing fails the field stays null and the next call tries again.
		if(jsonApp == null) {
			// 1. Load from SharedPreferences, first time is empty
			String jsonStr = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			
			// 2. Load from local cache
			if(TextUtils.isEmpty(jsonStr)) {
				jsonStr = Utilities.getCacheJsonFile(context);
			}
			
			try {
				jsonApp = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int id = AppsBuilderApplication.getAppId(context);
			
			// Writes the loaded JSON back to preferences when an app id is known; setJsonApp skips
			// a null result.
			if(id != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}
	
	public static int getAppId(Context context) {
		
		// Because 0 is also the not-loaded marker, an app id of 0 reparses the resource on every
		// call; a non-numeric app_id throws NumberFormatException.
		if(APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}
	
	public void setAppId(Activity activity, int id) {
		// Overrides the static id for the whole process; the activity argument is not read.
		APP_ID = id;
	}
	
    /**
     * Set the default Server
     * @param parameterServer
     */
	public void setServer(Activity activity, String parameterServer) {
		
		// Null or empty falls back to the configuration_server resource; the chosen value is saved
		// under "server", which getServer reads for demo apps.
		if(parameterServer != null && !TextUtils.isEmpty(parameterServer)) {
			server = parameterServer;
		} else {
			server = activity.getString(R.string.configuration_server);
		}
		getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("server", server).commit();
	}
	
	/** 
	 * Return the Server Domain
	 */
	public String getServer() {
		
		// 1. Take default server
		if(!AppsBuilderApplication.isDemoApp()) {
			// Non-demo apps always take the resource value, replacing anything setServer put in
			// the field.
			server = getString(R.string.configuration_server);	
		}
		// 2. Demo app: take the saved server once
		else if(server == null) {
			// Demo apps read the saved value only while the field is null; after setServer the
			// field already holds it.
			server = this.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", getString(R.string.configuration_server));
		}
		return server;
	}
	
	public void facebookLoginClicked(Activity activity, String facebookAppId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;

		this.authCallback = callback;
		
		Session session = null;
		
		if(session == null) {
	        if (savedInstanceState != null) {
	        	// With saved instance state the SDK tries to restore the earlier session with this
	        	// object as callback; otherwise a new session is built for the given Facebook app
	        	// id.
	        	session = Session.restoreSession(activity, null, this, savedInstanceState);
	        }
	
	        if (session == null) {
	        	session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
	        }   

			Session.setActiveSession(session);
	
			// CREATED_TOKEN_LOADED means a cached token exists, so the session is reopened for
			// reading straight away.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		// Only a session that is new, failed to log in or was closed by logout starts a login; an
		// opened session does nothing more here.
		if (session.getState().equals(SessionState.CREATED) // Session not opened
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) // After logout

		{	if(Utilities.isNetworkAvailable(activity)) {
				// A session neither opened nor closed can be opened in place; a closed one cannot
				// be reused, so openActiveSession creates and opens a fresh active session with
				// login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else
			{
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}
	
	/*** Preferences for the application ***/
	
	public void setFacebookPreferences(boolean enabled) {
		
		// Persisted "facebookAuth" flag: facebookView sets it true on open and onClickLogout sets
		// it false.
		getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putBoolean("facebookAuth", enabled)
			.commit();
	}
	
	public boolean getFacebookAuthenticate() {
		
    	return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    			.getBoolean("facebookAuth", false);
	}
    
	/**
	* Return TimeOut Authentication 
	*/
	public long getTimeoutAuthentication(Context context) {
		
		// Returns the epoch milliseconds saved by setTimeoutAuthentication, or -1 if never saved.
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
	}
	
	/**
	* Set TimeOut Authentication 
	*/
	public void setTimeoutAuthentication(Context context) {
		
		// Stamps the current wall-clock time in milliseconds.
		context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putLong("auth_timeout", new Date().getTime())
			.commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void setButtonLogout(Context context, boolean menuLogout, boolean menuLogoutHome) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	// Both flags go through one editor, and each commit writes all edits made so far.
    	editor.putBoolean("auth_buttonMenuLogout", menuLogout).commit();
    	editor.putBoolean("auth_buttonMenuLogoutHome", menuLogoutHome).commit();
	}
	
	public void setMailingListRegistered(boolean accept) {
    	getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("mailing_list", accept).commit();
	}
	
	public boolean getMailingListRegistered() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}
		
    public MessageBar getAbMessageBar(Activity a, boolean anonymous) {
		// The instance from MessageBar.getInstance is re-initialised on every call, with anonymous
		// passed through to init.
		MessageBar messageBar = MessageBar.getInstance(a);
		messageBar.init(a, anonymous);
		return messageBar;
    }

    public boolean isFirstStart(Context context) {
    	
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		// Checking is itself the side effect: the first call returns true and flips the flag, so
		// every later call returns false.
		Boolean first = settings.getBoolean("first_start", true);
		if(first) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return first;
	}

	public void enableBluetoothNotification(Context context, boolean enabled) {
		context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		// Defaults to false until enableBluetoothNotification stores a value; init sets it true on
		// each normal start.
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
	}
	
	/** Mailing List */
	public void mailingList(final Activity activity, final OnJobCompleteListener listener) {

		// The dialog appears only when "enable" is true and the user has not answered before;
		// otherwise the listener gets SUCCESS at once.
		JSONObject json = Utilities.getMailingListEnabled(activity);
		
		//If is enabled the mailing list option and not registered yet
		if(json != null && json.optBoolean("enable", false) && !getMailingListRegistered()) 
		{
			final String message_thx = json.optString("message_thx", "");
			final String message = json.optString("message", "");
			
			final Runnable yesClick = new Runnable() {
				
				@Override
				public void run() {
					
			    	Utilities.hideSoftwareKeyboard(activity);
			    	
	    			// Reads the email through the activity's view hierarchy, so the dialog view
	    			// must be attached to this activity.
	    			final String email = ((EditText) activity.findViewById(R.id.ab_txt_email)).getText().toString();
	    			
	    			final EmailValidator emailValidator = EmailValidator.getInstance();
	    			
	    			boolean hasError = TextUtils.isEmpty(email) == false && emailValidator.isValid(email) == true ? false : true;

	    			MessageBar bar = getAbMessageBar(activity, false);
	    			
	    			/** Invalid email */
	    			if(hasError) {
	    				// On error the listener is not called, so the job stays pending until a
	    				// valid address or a decline.
	    				bar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						});
	    			} else {
	    				
	    				// The flag is set before sending and the request has no listener, so the
	    				// prompt is not shown again whatever the server answers.
	    				setMailingListRegistered(true);
						View layoutMailingList = activity.findViewById(R.id.layoutMailingList);
						layoutMailingList.setVisibility(View.GONE);
					
		    			final HashMap<String, String> params = new HashMap<String, String>();
			        	String url = getServer() + activity.getString(R.string.mailing_list);
				        params.put("email", email);
                        Utilities.getRemoteFile(activity, url, params, null, false);
                        
                        /** Success thanks */
                        bar.show(message_thx, "OK", -1, new MessageBar.OnMessageClickListener() {
						
							@Override
							public void onMessageClick() {
								// SUCCESS is reported only after the user taps OK on the thank-you
								// bar.
								listener.callback(ABResult.SUCCESS);
							}
						});
	    			}
				}
	    	};
	    	
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
		    		
					// Declining also marks the user as registered, so the prompt is not shown
					// again.
					setMailingListRegistered(true);
					listener.callback(ABResult.SUCCESS);
				}
			};
			
			// 1. Show the mailing list dialog
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
				
				@Override
				public void run() {
					
					// Runs on the UI thread because it inflates and edits views; both runnables
					// are then handed to Utilities.prepareRunnableAuth.
					View v = Utilities.inflateLoginView(activity);
					
			   		Utilities.prepareDialogStyle(activity, v);
			   		
			   		TextView text_message  = (TextView) v.findViewById(R.id.ab_txt_message);
			   		EditText text_email    = (EditText) v.findViewById(R.id.ab_txt_email);

			   		text_message.setText(message);
			   		text_email.setHint("email@");
			   		text_email.setText("");
			   		text_email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			   		text_email.setVisibility(View.VISIBLE);
			   		
			   		Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);
				}
			});
		} else
		{
			listener.callback(ABResult.SUCCESS);
		}
	}

	public void init(final Activity activity, AppsBuilderMain.OnABModeListener callback) {
		
		// A push launch reports PUSH at once and skips all setup, so demo, server, GPS and app id
		// keep whatever values they already held.
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else
		{
			//Dynamic layout management
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			
			//Prevent landscape orientation AppsBuilder settings 
			setNoLandscape(false);
			
			//Verify if the app is Demo
			boolean demo = getString(R.string.demo).equals("1");
			// The demo flag must be set before getServer runs, since it decides whether the saved
			// or the resource server is used; the following setServer(null) stores the configured
			// server.
			setAppDemo(demo);
			
			//Configuration Server Domain
			setServer(activity, null);
			
			//Enabled/Disabled GPS
			boolean gps = getString(R.string.gps).equals("1");
			setGpsEnabled(gps);
			
			//Verify the user location
			AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
			// Location setup is handed to AppsBuilderExtra together with this application.
			appsBuilderExtra.initUserLocationRetrieve(activity, this);
			
			Utilities.registerDevice(activity);
			
			// Bluetooth notifications are switched on at every normal start, replacing any earlier
			// false.
			enableBluetoothNotification(getApplicationContext(), true);
	    	
			/*** DEMO or RELEASE ***/
			if(isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// Release apps parse the id from the app_id resource; a non-numeric value throws
				// NumberFormatException here.
				this.setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/** Check if there are beacons */
	public static boolean hasBeacons(Activity activity) {
		// Requires getJsonApp to return an object; a null result would throw NullPointerException.
		return AppsBuilderApplication.getJsonApp(activity).has("beacons") &&
				AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons").length() > 0;
	}
	
	/**
	 * Add beacons to the local database or update it
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener listener) {

		/** Nothing to do without beacons */
		if(hasBeacons(activity) == false) {
			listener.callback(ABResult.SUCCESS);
		} else {
			JSONArray beacons = getJsonApp(getApplicationContext()).optJSONArray("beacons");
			
			if(beacons != null && beacons.length() > 0) {
			
				/** Ids of the beacons already stored */
				List<Integer> ids = new ArrayList<Integer>();

				DBBeaconsAdapter beaconsAdapter = new DBBeaconsAdapter(this);
				beaconsAdapter.open();
				// Every stored beacon is disabled first, so any beacon absent from the new JSON
				// stays disabled, while listed ones are updated or inserted with their own enabled
				// flag.
				beaconsAdapter.disableAllBeacons();
				Cursor cursor = beaconsAdapter.getAllBeacons();
				while(cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				
				for(int i=0; i<beacons.length(); i++) {
					
					JSONObject json = beacons.optJSONObject(i);
					
					/** Update record */
					if(ids.contains(json.optInt("id"))) {
						int id = json.optInt("id");
						boolean enabled = json.optBoolean("enabled");
						String uuid = json.optString("uuid");
						int major = json.optInt("major");
						int minor = json.optInt("minor");
						double longitude = json.optDouble("longitude");
						double latitude = json.optDouble("latitude");
						String message = json.optString("message");
						String page_id = json.optString("redirect_url");
						// redirect_url fills the page_id column and distance the distances one;
						// missing keys give 0, false, NaN or an empty string from the opt getters.
						String distances = json.optString("distance");
						int timeout = json.optInt("timeout");

						beaconsAdapter.updateBeacon(id, enabled, uuid, major, minor, longitude, latitude, message, page_id, distances, timeout);
					}
					/** Insert new record */
					else
					{
						int id = json.optInt("id");
						boolean enabled = json.optBoolean("enabled");
						String uuid = json.optString("uuid");
						int major = json.optInt("major");
						int minor = json.optInt("minor");
						double longitude = json.optDouble("longitude");
						double latitude = json.optDouble("latitude");
						String message = json.optString("message");
						String page_id = json.optString("redirect_url");
						String distances = json.optString("distance");
						int timeout = json.optInt("timeout");

						beaconsAdapter.addBeacon(id, enabled, uuid, major, minor, longitude, latitude, message, page_id, distances, timeout);
					}
				}
				
				// The database is closed before the Bluetooth check, whose callback reports
				// SUCCESS regardless of its success value.
				beaconsAdapter.close();
				
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					
					@Override
					public void callback(boolean success) {
						listener.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	
	/** Check Authentication and Logout */
	public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
	
    	/** Verify if Authentication is enabled */
    	JSONObject auth = null;
    	boolean enable = false;
    	
    	try {
			// Auth is on when pageoption.auth exists and its enable flag is true or absent; a
			// pageoption that is not an object gives null, and the caught NullPointerException
			// leaves auth off.
			if(json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			if(auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    	
    	// The auth check touches views, so it runs on the UI thread; otherwise SUCCESS is reported
    	// on the calling thread.
    	if(auth != null && enable) {

    		prepareRunnableMainThread(activity, new Runnable() {
				
				@Override
				public void run() {
		    		Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
    		
    	} else {
    		listener.onAuthListener(ABResult.SUCCESS);
    	}    	
	}
	
    /** Add a new subarray to the inner one for Categories */
	public void addContentToTree(Activity activity, ArrayList props, JSONArray content) {

		// props is an index path into the categories tree: every index but the last steps into a
		// node's "child" array, and the last picks the node whose "child" is replaced; e.g. [2, 0]
		// sets categories[2].child[0].child.
		if(props != null && props.size() != 0)
		{
			try {
				
			JSONObject json = null;
			JSONArray array = getJsonApp(activity).getJSONArray("categories");
				
			int i;
			for(i=0; i<props.size()-1; i++) {
				json = array.getJSONObject((Integer) props.get(i));
				array = json.getJSONArray("child");
			}
			
			json = array.getJSONObject((Integer) props.get(i));
			// Mutates the cached app JSON in place without writing it to preferences, so the
			// change lasts only for this process unless setJsonApp is called.
			json.put("child", content);
			
			} catch (JSONException e) {
				// A bad index or missing "child" throws JSONException before anything is changed,
				// so the tree stays as it was.
				e.printStackTrace();
			}
		}
	}
  
    /** Return category information object from an array */
	public static JSONObject getABCategory(Activity activity, ArrayList props) {
    	
		JSONObject json = null;
		
		try {

			json = getJsonApp(activity);

			// Null or empty props returns the whole app JSON; otherwise the same index walk as
			// addContentToTree returns the node itself, e.g. [1] gives categories[1].
			if (props != null && props.size() != 0) {
				try {

					JSONArray array = json.getJSONArray("categories");

					int i;
					/** Exclude last property */
					for (i = 0; i < props.size() - 1; i++) {
						json = array.getJSONObject((Integer) props.get(i));
						array = json.getJSONArray("child");
					}

					json = array.getJSONObject((Integer) props.get(i));

				} catch (NullPointerException e) {
					// Reached when the app JSON is null; like a JSONException, it makes the method
					// return null.
					e.printStackTrace();
					json = null;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			json = null;
		}
		return json;
	}

	/** Disable the logout buttons if the app has no authentication */
	public void checkForAuth(Activity activity) {
		JSONObject json = getJsonApp(activity);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			if(pageoption != null) {
				// Only a pageoption without an "auth" key clears both logout flags; a missing
				// pageoption changes nothing.
				if(pageoption.has("auth") == false) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Verify that the app JSON has categories */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		
		ABResult result = ABResult.FAILED;
		
		// SUCCESS needs a non-empty "categories" array; a "categories" value that is not an array
		// makes optJSONArray return null and throws NullPointerException.
		if(json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) {
			result = ABResult.SUCCESS;
		}
		return result;
	}

	/**
	 * User logout
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		
		Utilities.logout(activity, listener);
	}
	
	public boolean enabledUserProfile(Context context) {
		String userProfile = getUserProfile(context);
		// Profile text longer than 3 characters counts as present, so the default empty string or
		// "{}" counts as no profile.
		return (userProfile.length() > 3) ? true : false;
	}
	
	public void onClickLogout(Activity activity) {
		
		AppsBuilderApplication application = ((AppsBuilderApplication) activity.getApplication());
		
		Session session = Session.getActiveSession();
		// Only a session that is not closed is touched: its cached token is cleared and the
		// facebookAuth flag reset, while the stored user profile stays.
		if(session != null && session.isClosed() == false) {
			
			session.closeAndClearTokenInformation();
			application.setFacebookPreferences(false);
		}
	}

	public void setUserProfile(Context context, String json) {
		context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("user_profile", json).commit();
	}
	
	public String getUserProfile(Context context) {
		
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("user_profile", "");
	}
	
	public static void setAppsBuilderId(Context context, String id) {
		
		SharedPreferences.Editor sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		sharedPreferences.putString("appsbuilderid", id);
		sharedPreferences.commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string until setAppsBuilderId has stored an id.
		return sharedPreferences.getString("appsbuilderid", "");
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		
        Utilities.hideSoftwareKeyboard(activity);

  	    final AppsBuilderApplication application = ((AppsBuilderApplication) activity.getApplication());

  	    // promo_popup is a format string filled with the app id; the request is sent without
  	    // parameters.
  	    String url = application.getServer() + String.format(activity.getString(R.string.promo_popup), AppsBuilderApplication.getAppId(activity));
  	    Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
  	    	
  	    	@Override
  	    	public void onAsyncDownloadComplete(DownloadData result) {
  	    		
  				String json = result._result;
  				JSONObject jsonrpc;
  				try {
  			    	jsonrpc = new JSONObject(json);
  					final String message = jsonrpc.optString("message");

  					// An empty or missing "message" ends the job at once; otherwise the listener
  					// waits for the user's OK.
  					if(TextUtils.isEmpty(message)) {
  						
  						listener.callback(ABResult.SUCCESS);
  					} else
  					{
						// Find correct root view for displaying the notification.
						final ViewGroup group = (ViewGroup) activity
										.findViewById(android.R.id.content);

							// Posting to the content view runs the inflation and WebView work on
							// the UI thread.
							group.post(new Runnable() {

								public void run() {

									LayoutInflater inflater = activity.getLayoutInflater();
									// With group as root the layout is attached to the content
									// view and inflate returns group, so the lookups search from
									// it.
									View v = inflater.inflate(R.layout.ab_advertising_wb, group);
									final View layoutAdv = v.findViewById(R.id.ab_adv);
									layoutAdv.setVisibility(View.VISIBLE);

									final WebView wv = (WebView) layoutAdv.findViewById(R.id.ab_adv_wb);
									
									TextView tvCancel = (TextView) layoutAdv.findViewById(R.id.ab_adv_btn_cancel);
									tvCancel.setText("OK");
									tvCancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											layoutAdv.setVisibility(View.INVISIBLE);
											listener.callback(ABResult.SUCCESS);
										}
									});

									// The message is rendered as HTML with the server domain as
									// base URL, so relative links resolve against it.
									wv.loadDataWithBaseURL(application.getServer(), message, "text/html", "utf-8", null);
									
								}
							});

  					}
  					
  				} catch (Exception e1) {					
					// Any failure, including unparsable or null JSON, still reports SUCCESS so
					// startup can continue.
					e1.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
  	    	}
  	    }, false);
	}
	
	
	/*** CACHING IMAGES BY VOLLEY FRAMEWORK ***/
	
	/** Access the global RequestQueue throughout your app. */
	public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {	        	
        	// The cache folder is the cdn_content_imgcache format string filled with the app_id
        	// resource, plus "/images", under the activity's cache directory.
        	String path = String.format(activity.getString(R.string.cdn_content_imgcache), activity.getString(R.string.app_id));
        	requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), path + "/images")), new BasicNetwork(new HurlStack()));
        	// start launches the queue's dispatcher threads; the queue is built once and then
        	// reused process-wide.
        	requestImgQueue.start();
        }
        return requestImgQueue;
    }
	
	/** Access the global ImageLoader throughout your app. */
	public static ImageLoader getImageLoader(Activity activity) {
		if(mImageLoader == null) {
			// The in-memory bitmap cache is sized with MEMORY_CACHE and sits in front of the
			// queue's disk cache.
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	        mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	/** Adds the specified request to the global queue. */
	public static void addImageRequest(Activity activity, ImageRequest request) {
		// Goes through getRequestImgQueue, so the first call also builds and starts the queue.
		getRequestImgQueue(activity).add(request);
	}

}
