/*
 * Gathers the app's server calls, device checks and the login dialog. getRemoteFile does each
 * request on a new thread and hands its DownloadData to the listener on that thread. Callers that
 * touch views, as checkForAppAuth does, therefore go back to the main thread first. Server paths
 * come from string resources formatted with the app id and prefixed with the application's server.
 * checkForAppAuth builds its dialog from inflateLoginView, prepareDialogStyle and
 * prepareRunnableAuth, and reports SUCCESS or FAILED to its listener.
 */
package com.evvitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvitor.AppsBuilderApplication.ABResult;
import com.evvitor.AppsBuilderApplication.DownloadData;
import com.evvitor.AppsBuilderApplication.OnABAuthListener;
import com.evvitor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.evvitor.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Server calls, the local cache, the login view and device checks */
public class Utilities {

	/** A queue of file requests */
	public static class FileRequestQueue {
	}

	/*** Server ***/

	/**
	 * Download url on a background thread: a form-encoded POST of params, else a GET. The
	 * listener, if any, runs on that thread with the response body, or null when the request failed.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params,
			final OnAsyncDownloadCompleteListener listener, boolean cache) {

		// Network I/O can't run on the main thread, so each call starts its own thread; nothing
		// orders the threads or limits how many run.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DownloadData data = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// With params the request becomes a POST, since setDoOutput makes
					// HttpURLConnection send a body; without them it stays a GET.
					if(params != null) {
						StringBuilder body = new StringBuilder();
						for(Map.Entry<String, String> param : params.entrySet()) {
							// Joins the pairs as key=value with '&' between them, in the HashMap's
							// own order; for example {a: "1 2", b: "x"} may become a=1+2&b=x.
							if(body.length() > 0) {
								body.append('&');
							}
							body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					// getInputStream throws an IOException for an HTTP error status, so an error
					// reply is handled like a network failure.
					data._result = read(connection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener runs in every case, after an IOException too, with _result left
				// unset by this code.
				if(listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		}).start();
	}

	/**
	 * Reads to the end of the stream in 4096-byte chunks and decodes only at the end, so a
	 * multi-byte UTF-8 character split across two chunks still decodes correctly.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** The server address of a path resource that takes the app id */
	private static String url(Activity activity, int path) {
		AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
		// The resource holds a format with the app id as its one argument; with id 1, a path
		// written as /login/%d becomes /login/1, appended to the server address.
		return application.getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
	}

	/** The app JSON bundled with the install, "" when it can't be read */
	public static String getCacheJsonFile(Context context) {
		try {
			// getAssets().open throws IOException when the asset is missing, which ends in the
			// empty string below.
			return read(context.getAssets().open("app.json"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Register this install with the server, which answers with its id */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends the id stored so far; the id in the server's answer replaces it.
		params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));

		getRemoteFile(activity, url(activity, R.string.register_device), params, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData result) {
				// A failed request or an answer without appsbuilderid throws here and is only
				// logged, so the stored id stays unchanged.
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(result._result).getString("appsbuilderid"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/** Tell the server, and clear the stored sign-in */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		// The request runs on its own thread, so the local sign-out below does not wait for the
		// server and happens even when the request fails.
		getRemoteFile(activity, url(activity, R.string.logout), params, listener, false);

		// With auth_timeout removed, getTimeoutAuthentication reports -1, the signed-out value
		// checked below in checkForAppAuth.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
			.remove("auth_timeout")
			.remove("user_profile")
			.commit();
		application.setButtonLogout(activity, false, false);
		// The Facebook session is closed only when the app signed in through it.
		if(application.getFacebookAuthenticate()) {
			application.onClickLogout(activity);
		}
	}

	/*** Device ***/

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null with no active network, and that counts as offline.
		return info != null && info.isConnected();
	}

	/** Success when Bluetooth is on; else the user is asked to turn it on, if notifications are enabled */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
		// getDefaultAdapter returns null on a device without Bluetooth, which counts as off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = adapter != null && adapter.isEnabled();

		if(!enabled && application.isEnabledBluetoothNotification(activity)) {
			application.getAbMessageBar(activity, true).show("Turn Bluetooth on to find the beacons nearby.", "OK", -1, null);
		}
		// The listener hears the state in every case; the message only adds a prompt and does not
		// wait for the user.
		listener.callback(enabled);
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if(focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** The app JSON's mailing list settings, null when it has none */
	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject returns null when the key is missing or not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/*** Login view ***/

	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Inflated against the content for its layout params but not attached; prepareDialogStyle
		// adds it.
		return activity.getLayoutInflater().inflate(R.layout.ab_login, content, false);
	}

	/** Show v as a dialog over the activity's content */
	public static void prepareDialogStyle(Activity activity, View v) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Added last, the view draws over everything already in the content.
		content.addView(v);
	}

	/**
	 * A view with no parent is left alone, so a second removal does nothing.
	 */
	private static void removeView(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		if(parent != null) {
			parent.removeView(v);
		}
	}

	/** The yes button runs yes; the no button, hidden when hideNo is set, closes v and runs no */
	public static void prepareRunnableAuth(Activity activity, final View v, final Runnable yes, final Runnable no, boolean hideNo) {
		v.findViewById(R.id.ab_btn_yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				yes.run();
			}
		});

		View noButton = v.findViewById(R.id.ab_btn_no);
		// Hiding no leaves yes as the only way out, as on the home page, where checkForAppAuth
		// passes isHome as hideNo.
		noButton.setVisibility(hideNo ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The no button detaches the dialog itself; the yes button leaves that to its
				// runnable, which in checkForAppAuth removes it only after a successful sign-in.
				removeView(v);
				no.run();
			}
		});
	}

	/** Sign in to a page behind authentication; the page view stays hidden until then */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();

		/** Already signed in */
		if(application.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		final View v = inflateLoginView(activity);
		prepareDialogStyle(activity, v);

		final EditText email = (EditText) v.findViewById(R.id.ab_txt_email);
		final EditText password = (EditText) v.findViewById(R.id.ab_txt_password);
		((TextView) v.findViewById(R.id.ab_txt_message)).setText("Please sign in.");
		email.setHint("email@");
		email.setVisibility(View.VISIBLE);
		password.setHint("password");
		password.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the page's space in the layout but hides its content until sign-in
		// succeeds.
		view.setVisibility(View.INVISIBLE);

		Runnable yesClick = new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", email.getText().toString());
				params.put("password", password.getText().toString());
				params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));

				getRemoteFile(activity, url(activity, R.string.login), params, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(DownloadData result) {
						boolean auth = false;
						try {
							// optBoolean gives false when auth is missing; an answer that is not
							// JSON throws and also counts as a failed sign-in.
							auth = new JSONObject(result._result).optBoolean("auth");
						} catch (Exception e) {
							e.printStackTrace();
						}
						final boolean success = auth;

						// The answer arrives on the download thread, and views may only change on
						// the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

							@Override
							public void run() {
								if(success) {
									// Stores the sign-in, so later checks take the early return
									// above.
									application.setTimeoutAuthentication(activity);
									application.setButtonLogout(activity, true, isHome);
									removeView(v);
									view.setVisibility(View.VISIBLE);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									// On failure the dialog stays up for another try, and the
									// listener is not called.
									application.getAbMessageBar(activity, false).show("The login failed, please try again.", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};

		Runnable noClick = new Runnable() {

			@Override
			public void run() {
				// The no handler in prepareRunnableAuth has already removed the dialog before this
				// runs.
				listener.onAuthListener(ABResult.FAILED);
			}
		};

		// isHome doubles as hideNo, so on the home page the user cannot decline.
		prepareRunnableAuth(activity, v, yesClick, noClick, isHome);
	}
}
