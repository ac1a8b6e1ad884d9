package com.lannotra.sisoft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (its host here): the stand-in server is up, LannoTraActivity is
 * launched, and a picture of its screen is saved to target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		LannoTraActivity activity = startApp();
		// settle gets 3000 so the launch can finish loading its first screen before it is drawn.
		settle(3000);
		save(activity.getWindow().getDecorView(), "target/screen.png");
		System.out.println("Screen saved to target/screen.png; stand-in server was at " + server.getBaseUrl());
	}

	static void save(View root, String path) throws Exception {
		// The decor view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
