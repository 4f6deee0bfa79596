/*
 * Runs AppsBuilderApplication from a real start, as AppTestBase performs it, and then checks the
 * rules the application keeps in its fields, statics or shared preferences. The checks cover
 * settings read at start, stored push keys, the integrity check, the category tree, the server
 * choice, one-time feeds and flags, the beacon sync and the image caches. Each test calls start
 * first, so every check runs after the start-up chain has finished.
 */
package com.evvitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.toolbox.DiskBasedCache;
import com.evvitor.AppsBuilderApplication.ABMode;
import com.evvitor.AppsBuilderApplication.ABResult;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start, and the rules of the jobs that keep their state in the application */
public class AppsBuilderApplicationTest extends AppTestBase {

	/**
	 * The same preferences file the application writes, so tests can read and plant values
	 * directly.
	 */
	private SharedPreferences preferences() {
		return activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void startInReleaseSetsUpTheAppAndRunsTheStartUpJobs() throws Exception {
		start();
		// The bundled app JSON turns none of these layouts on.
		assertFalse(application.isAppLayoutTab() || application.isAppLayoutFixedMenu() || application.isAppLayoutTabSlide() || application.noLandscape());
		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals("http://localhost:18080", application.getServer());
		assertEquals(1, AppsBuilderApplication.getAppId(activity));
		assertTrue(application.getGpsEnabled());
		assertTrue(application.isEnabledBluetoothNotification(activity));
		// registerDevice replaced the stored id with the server's answer; start already waited for
		// it to be non-empty.
		assertEquals("device-1", AppsBuilderApplication.getAppsBuilderId(activity));
		// The location client is created at start, connected, and then shared
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertSame(AppsBuilderApplication.mLocationClient, AppsBuilderApplication.getGoogleServicesLocationClient(activity));
		// The bundled app JSON is read and kept in the preferences
		assertEquals(AppsBuilderApplication.getJsonApp(activity).toString(), preferences().getString("json", ""));
	}

	@Test
	public void pushLaunchSkipsTheSetUp() {
		// The push extra marks a launch from a notification.
		Intent intent = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "message");
		activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		application = (AppsBuilderApplication) activity.getApplication();
		final ABMode[] mode = new ABMode[1];
		// Calls init again with the same intent only to capture the mode; onCreate's callback
		// already skipped the jobs for it.
		application.init(activity, m -> mode[0] = m);
		assertEquals(ABMode.PUSH, mode[0]);
		assertFalse(application.isEnabledBluetoothNotification(activity));
		// setUp cleared the static client and a push launch never creates one, so it is still
		// null.
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void pushServiceKeysAreStoredAndCorruptOnesRead() throws Exception {
		start();
		AppsBuilderApplication.setParseInfo(activity, "app", "key");
		assertEquals("key", application.getParseInfo(activity).getString("client_key"));
		// Storing null for both removes the key instead of keeping an empty entry.
		AppsBuilderApplication.setParseInfo(activity, null, null);
		assertFalse(preferences().contains("parse"));
		AppsBuilderApplication.setUrbanairshipInfo(activity, "sender", "key", "secret");
		assertEquals("secret", application.getUrbanairshipInfo(activity).getString("app_secret"));

		// Text that is not JSON makes the two getters fail differently: one gives an empty object,
		// the other null.
		preferences().edit().putString("parse", "not json").putString("urbanairship", "not json").commit();
		assertEquals(0, application.getParseInfo(activity).length());
		assertNull(application.getUrbanairshipInfo(activity));
	}

	@Test
	public void appConfigurationIntegrityNeedsCategories() throws Exception {
		start();
		assertEquals(ABResult.SUCCESS, application.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		// An empty categories array fails just like a missing JSON.
		assertEquals(ABResult.FAILED, application.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
		assertEquals(ABResult.FAILED, application.checkForIntegrity(activity, null));

		// A null JSON keeps the one there is
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		// setJsonApp ignores null, so getJsonApp still returns the object set before.
		AppsBuilderApplication.setJsonApp(activity, null);
		assertSame(json, AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeFollowsTheIndexPath() throws Exception {
		start();
		// Each index picks a child of the node before it: path [0, 1] is categories[0], then its
		// child[1], titled c.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{\"title\": \"a\", \"child\": [{\"title\": \"b\"}, {\"title\": \"c\"}]}]}"));
		ArrayList<Integer> path = new ArrayList<Integer>(Arrays.asList(0, 1));
		assertEquals("c", AppsBuilderApplication.getABCategory(activity, path).getString("title"));

		// Adds the array as the child of the node at the path, so [0, 1, 0] then reaches d.
		application.addContentToTree(activity, path, new JSONArray("[{\"title\": \"d\"}]"));
		path.add(0);
		assertEquals("d", AppsBuilderApplication.getABCategory(activity, path).getString("title"));
		// An empty path gives the root JSON itself.
		assertTrue(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()).has("categories"));
		// Index 5 is past the one root category, so the lookup returns null instead of throwing.
		path.set(0, 5);
		assertNull(AppsBuilderApplication.getABCategory(activity, path));
	}

	@Test
	public void serverIsTheConfiguredOneUnlessDemo() throws Exception {
		start();
		// Outside demo mode setServer only saves the value; getServer keeps the configured
		// address.
		application.setServer(activity, "http://127.0.0.1:18081");
		assertEquals("http://localhost:18080", application.getServer());
		assertEquals("http://127.0.0.1:18081", preferences().getString("server", ""));

		// demo is a private static, set through reflection and reset in finally so later tests
		// start outside demo mode.
		Field demo = AppsBuilderApplication.class.getDeclaredField("demo");
		demo.setAccessible(true);
		demo.set(null, true);
		try {
			application.setServer(activity, "http://127.0.0.1:18081");
			assertEquals("http://127.0.0.1:18081", application.getServer());
		} finally {
			demo.set(null, false);
		}
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		start();
		// The returned key is the preferences key the feed is stored under until it is read.
		String key = application.setNextFeed(activity, new JSONObject("{\"title\": \"news\"}"));
		assertEquals("news", application.getFeed(activity, key).getString("title"));
		// Reading removes the entry, so each feed is handed on once.
		assertFalse(preferences().contains(key));
		// A key already read gives no feed, not the last one read
		assertNull(application.getFeed(activity, key));
	}

	@Test
	public void firstStartIsTrueOnce() throws Exception {
		start();
		// The first call clears the flag, so every later call gives false.
		assertTrue(application.isFirstStart(activity));
		assertFalse(application.isFirstStart(activity));
	}

	@Test
	public void beaconsAreInsertedUpdatedAndTheRestDisabled() throws Exception {
		start();
		DBBeaconsAdapter adapter = new DBBeaconsAdapter(activity);
		adapter.open();
		// Ids 1 and 3 go in before the sync; the JSON then lists 1 with a new uuid and a new id 2,
		// and leaves 3 out.
		adapter.addBeacon(1, true, "old", 1, 1, 0, 0, "", "", "", 0);
		adapter.addBeacon(3, true, "gone", 3, 3, 0, 0, "", "", "", 0);
		adapter.close();
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"beacons\": ["
				+ "{\"id\": 1, \"enabled\": true, \"uuid\": \"new\"}, {\"id\": 2, \"enabled\": true, \"uuid\": \"added\"}]}"));

		final ABResult[] result = new ABResult[1];
		// The job calls back before it returns, so result is set without waiting.
		application.beacons(activity, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);

		adapter.open();
		Cursor cursor = adapter.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while(cursor.moveToNext()) {
			rows.append(cursor.getInt(cursor.getColumnIndex("_id"))).append(cursor.getString(cursor.getColumnIndex("uuid")))
				.append(cursor.getInt(cursor.getColumnIndex("enabled"))).append(' ');
		}
		cursor.close();
		adapter.close();
		// Each row reads as id, uuid, enabled, in _id order: 1 updated, 2 added, and 3 kept but
		// disabled.
		assertEquals("1new1 2added1 3gone0 ", rows.toString());
	}

	@Test
	public void imageCacheHasADiskCacheAndABoundedMemoryCache() throws Exception {
		start();
		// The loader is made once and then shared.
		assertSame(AppsBuilderApplication.getImageLoader(activity), AppsBuilderApplication.getImageLoader(activity));
		assertTrue(AppsBuilderApplication.getRequestImgQueue(activity).getCache() instanceof DiskBasedCache);
		// The disk cache folder is named for app id 1 and appears once Volley's cache thread
		// initialises it, hence the wait.
		final File images = new File(activity.getCacheDir(), "app_1/images");
		waitFor(() -> images.isDirectory());

		// The memory cache counts bytes: a 4 MB bitmap fills it
		BitmapLruImageCache cache = new BitmapLruImageCache(4 * 1024 * 1024);
		// ARGB_8888 takes 4 bytes a pixel: 1024 × 1023 × 4 = 4,190,208 bytes, and b's 1 × 1024 × 4
		// = 4,096 brings the total to 4,194,304, exactly the limit.
		cache.putBitmap("a", Bitmap.createBitmap(1024, 1023, Bitmap.Config.ARGB_8888));
		cache.putBitmap("b", Bitmap.createBitmap(1, 1024, Bitmap.Config.ARGB_8888));
		assertTrue(cache.getBitmap("a") != null && cache.getBitmap("b") != null);
		// c's 4 bytes pass the limit, so LruCache evicts the least recently used entry; a was read
		// before b on the line above.
		cache.putBitmap("c", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertNull(cache.getBitmap("a"));
	}
}
