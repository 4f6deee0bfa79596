package com.evvitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, with stubs/server/AppsServer.java running, and saves its screen */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

		// The start-up downloads come back on other threads and go on on the main looper
		for(int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			View promo = activity.findViewById(R.id.ab_adv);
			if(promo != null && promo.getVisibility() == View.VISIBLE) {
				break;
			}
			Thread.sleep(100);
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The start's screen: target/start.png");
	}
}
