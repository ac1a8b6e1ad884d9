package com.lannotra.sisoft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.stub.StubServer;
import com.lannotra.sisoft.utils.ytube.ServiceMusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/**
 * Plays the host's part for the app's tests: the stand-in server is up, the app's settings point at
 * it, and the music service is created when the activity binds it.
 */
public abstract class AppTestBase {
	protected StubServer server;
	protected Application context;
	protected AppPreferences settings;
	protected ServiceController<ServiceMusicPlayer> service;

	@Before
	public void startHost() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		DatabaseManager.getDatabase(context).close();
		settings = new AppPreferences(context);
		// Must come before startApp(). Per OAuthConfig, changing these settings also refreshes its
		// URLs.
		pointAt(settings, server.getBaseUrl());
		// The service is created here, and Robolectric hands its binder to any bindService for
		// ServiceMusicPlayer.
		service = Robolectric.buildService(ServiceMusicPlayer.class).create();
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, ServiceMusicPlayer.class), service.get().onBind(null));
	}

	@After
	public void stopHost() {
		// Each test starts its own server, and this keeps one from outliving its test.
		server.stop();
	}

	/** Points every Google or YouTube URL the app calls at the stand-in server. */
	public static void pointAt(AppPreferences settings, String base) {
		settings.setApiUrl(base);
		settings.setAccountsUrl(base);
		// The suggest and info settings are prefixes: the app appends the query or the video id.
		settings.setSuggestUrl(base + "complete/search?client=firefox&ds=yt&q=");
		settings.setInfo(base + "get_video_info?video_id=");
		settings.setYoutubeApiKey("test-key");
	}

	/** Runs the main looper until the condition holds (the app's workers call back through it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds with a 25 ms sleep, so about 10 s plus looper work before the test
		// fails.
		for (int i = 0; i < 400; i++) {
			// Main-looper tasks run only when idled. This is where results posted by worker
			// threads arrive.
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(25);
		}
		fail("condition not reached");
	}

	/** Lets the workers and the main looper settle for a while. */
	public static void settle(long millis) throws Exception {
		// Wall-clock time, because the workers are real threads that the looper clock does not
		// drive.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** The started app, for a test that has the system re-create it. */
	protected ActivityController<LannoTraActivity> started;

	protected LannoTraActivity startApp() {
		// setup() takes the activity through create, start and resume before it is returned.
		started = Robolectric.buildActivity(LannoTraActivity.class).setup();
		return started.get();
	}
}
