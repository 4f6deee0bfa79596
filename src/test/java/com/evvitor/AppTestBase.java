package com.evvitor;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, against stubs/server on the configured port */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	HttpServer server;
	AppsBuilderMain activity;
	AppsBuilderApplication application;

	@Before
	public void setUp() throws Exception {
		// The application's statics outlive the application object from test to test
		for(String name : new String[] { "jsonApp", "mLocationClient", "requestImgQueue", "mImageLoader" }) {
			Field field = AppsBuilderApplication.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		File data = File.createTempFile("server", ".properties");
		try(FileWriter out = new FileWriter(data)) {
			out.write("user.ann@example.com=secret\npromo.1=<b>Welcome</b>\n");
		}
		server = AppsServer.start(18080, data.getPath());
	}

	@After
	public void tearDown() {
		if(server != null) {
			server.stop(0);
		}
	}

	/** The start, up to its last job: the promo popup, dismissed */
	AppsBuilderMain start() throws Exception {
		activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		application = (AppsBuilderApplication) activity.getApplication();
		waitFor(() -> lastChild(activity).getId() == R.id.ab_adv && !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
		lastChild(activity).findViewById(R.id.ab_adv_btn_cancel).performClick();
		return activity;
	}

	/** The view added last over the activity's content */
	static View lastChild(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return content.getChildAt(content.getChildCount() - 1);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, as replies come back from other threads */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for(int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", false);
	}
}
