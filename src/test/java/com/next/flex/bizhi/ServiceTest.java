/*
 * Drives BizhiService and ShakeActivity under Robolectric. Settings screens are opened through
 * SettingsTest.open, and the intents the app asks to start are read back from the shadow
 * application. The main looper's clock is moved forward by hand, so the service's delayed
 * reactions to shakes and screen-off broadcasts can be seen. setUp replaces the static picture
 * list and tearDown destroys every opened activity, so no state carries from one test to the next.
 * The helpers shakeAndNext, screenOffAndNext and next each pop the next started activity and keep
 * its intent in lastStarted, which shake reuses to open ShakeActivity as the service launched it.
 */
package com.next.flex.bizhi;

import static com.next.flex.bizhi.SettingsTest.open;
import static com.next.flex.bizhi.SettingsTest.pic;
import static com.next.flex.bizhi.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.next.flex.bizhi.activity.ShakeActivity;
import com.next.flex.bizhi.activity.setting.Shake;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.lock.LockTwo;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.utils.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Intent last popped by next, or null when nothing was started; read it right after the helper
	 * whose result it belongs to.
	 */
	private Intent lastStarted;

	@Before
	public void setUp() {
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Constants.imagessourcelist is static and other tests add to it, so each test starts from
		// an empty list.
		Constants.imagessourcelist = new ArrayList<NewPic>();
	}

	@After
	public void tearDown() {
		SettingsTest.closeAll();
	}

	/** The Shake switch starts BizhiService's shake listener; a shake starts ShakeActivity, which sets a wallpaper. */
	@Test
	public void shake() throws Exception {
		Shake screen = open(Shake.class, null);
		TextView state = (TextView) screen.findViewById(R.id.shake_switch_text);
		// The test expects the first click to store shake as true and start no service, and the
		// second to store false and start BizhiService with the shake action.
		screen.findViewById(R.id.shake_switch).performClick();
		assertEquals("已关闭", state.getText().toString());
		assertEquals(true, prefs.getBoolean("shake", false));
		assertNull(shadowOf(app).getNextStartedService());
		screen.findViewById(R.id.shake_switch).performClick();
		assertEquals("已开启", state.getText().toString());
		assertEquals(false, prefs.getBoolean("shake", true));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("action.start.shake.activity", started.getAction());

		// Gives ShakeActivity a picture in the source list to set as the wallpaper.
		Constants.imagessourcelist.add(pic("http://img.wallpaper.example/pic/7.png"));
		// The service is built with the very intent the switch produced, so it starts through the
		// shake action.
		Robolectric.buildService(BizhiService.class, started).create().startCommand(0, 1);
		assertEquals(ShakeActivity.class.getName(), shakeAndNext());
		final ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(app));
		// ShakeActivity's animation never ends: frames come only as the clock moves
		ShadowChoreographer.setPaused(true);
		// Opened with lastStarted, the intent the service just fired, rather than a bare intent.
		ShakeActivity shake = open(ShakeActivity.class, lastStarted);
		waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		((Timer) getField(shake, "animTimer")).cancel();
		// a shake while it shows starts nothing, and the listener still hears the next one
		assertNull(shakeAndNext());
		// The test expects the next shake to start ShakeActivity again only after this broadcast
		// has been sent.
		app.sendBroadcast(new Intent("android.shake.one"));
		assertEquals(ShakeActivity.class.getName(), shakeAndNext());
		// switched off while the service listens, a shake starts nothing; switched on again, it starts ShakeActivity
		app.sendBroadcast(new Intent("android.shake.one"));
		// Switching off while the service is already listening must stop later shakes from
		// starting anything.
		screen.findViewById(R.id.shake_switch).performClick();
		assertNull(shakeAndNext());
		screen.findViewById(R.id.shake_switch).performClick();
		assertEquals(ShakeActivity.class.getName(), shakeAndNext());
	}

	/** ShakeActivity: a picture that fails to download gives way to a bundled one; closed early by a tap, its timer ends. */
	@Test
	public void shakeFallbackAndEarlyClose() throws Exception {
		Constants.imagessourcelist.add(pic("http://img.wallpaper.example/pic/7.jpg")); // the server has no such picture
		final ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(app));
		ShadowChoreographer.setPaused(true);
		ActivityController<ShakeActivity> c = Robolectric.buildActivity(ShakeActivity.class).setup();
		waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		long t = SystemClock.uptimeMillis();
		c.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		Timer timer = getField(c.get(), "animTimer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	/** BizhiService's starts: no intent or no action (all the stored switches), lock on/off, shake, auto change. */
	@Test
	public void startActionsRule() throws Exception {
		// offline, so no lock pictures are fetched
		SettingsTest.offline(app);
		BizhiService service = Robolectric.buildService(BizhiService.class).create().get();
		// A null intent returns START_STICKY. With no stored switches, screen-off starts nothing,
		// a shake starts ShakeActivity and no auto-change timer exists.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertNull(screenOffAndNext());
		assertEquals(ShakeActivity.class.getName(), shakeAndNext());
		assertNull(getField(service, "timer"));

		// An intent without an action must apply the stored switches: lock false gives LockTwo on
		// screen-off, shake true gives no shake response, and the half-hour label gives 30
		// minutes.
		prefs.edit().putBoolean("lock", false).putBoolean("shake", true).putString("auton_time", "半小时").commit();
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, BizhiService.class), 0, 2));
		assertEquals(LockTwo.class.getName(), screenOffAndNext());
		assertNull(shakeAndNext());
		assertEquals(30, (int) getField(service, "minutes"));

		// The stop-lock action returns START_REDELIVER_INTENT and stops screen-off from starting
		// LockTwo; the start action brings it back.
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(action("com.android.lock.stop.unlock"), 0, 3));
		assertNull(screenOffAndNext());
		service.onStartCommand(action("com.android.lock.start.unlock"), 0, 4);
		assertEquals(LockTwo.class.getName(), screenOffAndNext());

		prefs.edit().putBoolean("shake", false).putString("auton_time", "关闭").commit();
		// The explicit shake action still starts the listener, even though shake is stored as
		// false.
		service.onStartCommand(action("action.start.shake.activity"), 0, 5);
		app.sendBroadcast(new Intent("android.shake.one"));
		assertEquals(ShakeActivity.class.getName(), shakeAndNext());
		// With auton_time stored as the close label, the auto-change action leaves no timer.
		service.onStartCommand(action("action.auto.change.wallpaper"), 0, 6);
		assertNull(getField(service, "timer"));
	}

	private Intent action(String action) {
		return new Intent(app, BizhiService.class).setAction(action);
	}

	/** Sends a shake (a change over 15 m/s²), waits the service's 2 s, and gives the activity started, if any. */
	private String shakeAndNext() {
		StartApp.shake(app);
		// Idling 1900 ms shows nothing starts before the service's 2 s delay. The further 200 ms,
		// 2100 ms in all, passes it, so a start queued by the shake is posted before next reads
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return next();
	}

	private String screenOffAndNext() {
		// After the screen-off broadcast, 100 ms of main-looper time lets any start the receiver
		// posts run.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return next();
	}

	private String next() {
		lastStarted = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the shadow's queue, so each start is seen
		// once and a later call returns the following one.
		return lastStarted == null ? null : lastStarted.getComponent().getClassName();
	}
}
